package jkiv.gui.util

import java.awt.Dimension
import javax.swing.ListModel

class ExtJList[T <: AnyRef](dataModel : ListModel[T]) extends JKivList[T](dataModel) {

	/* prevent the JViewport from setting the view's preferred size. */
	private var noVisibleRowCount = false //to avoid conflict with method

	override def setVisibleRowCount(visibleRowCount : Int) {
		// A negative count is kept as this flag and reported as -1.
		if (visibleRowCount < 0) {
			noVisibleRowCount = true;
			firePropertyChange("visibleRowCount", getVisibleRowCount(), -1)
		} else {
			noVisibleRowCount = false;
			super.setVisibleRowCount(visibleRowCount)
		}
	}

	/**
	 * With the flag set, the viewport takes the list's full preferred size.
	 */
	override def getPreferredScrollableViewportSize() = {
		if (noVisibleRowCount) {
			getPreferredSize
		} else {
			super.getPreferredScrollableViewportSize
		}
	}
}
