/*
 * A list that draws items with a multi-line cell renderer and selects the first item when it gains
 * focus and nothing is selected.
 */
package jkiv.gui.util

import java.awt.event.{FocusEvent, FocusListener}
import javax.swing._

class MultiLineList[T <: AnyRef](var dataModel: ListModel[T]) extends ExtJList[T](dataModel) with FocusListener {
	setCellRenderer(new MultiLineCellRenderer[T]())
	addFocusListener(this)
	
	def focusGained(e: FocusEvent) {
		if (getSelectedIndex == -1 && getModel.getSize() > 0)
			setSelectedIndex(0)
	}
	def focusLost(e: FocusEvent) {}
}
