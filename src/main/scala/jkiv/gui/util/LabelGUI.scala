/*
 * A label that shows a fixed prefix and suffix around a middle part, which property change events
 * replace. A null, empty or single-space value clears the whole text. With a positive maximum
 * width, every text change shrinks the font until the preferred width fits.
 */
package jkiv.gui.util

import java.awt.Font
import java.beans.{PropertyChangeEvent, PropertyChangeListener}

class LabelGUI(private val pre: String, middle: String, private val post: String, private val maxWidth: Int = -1) extends JKivLabel(pre + middle + post) with PropertyChangeListener {
	def this(middle: String) = this("", middle, "")
	
	override def propertyChange(propertyChangeEvent: PropertyChangeEvent) = {
		val s = propertyChangeEvent.getNewValue.asInstanceOf[String]
		if (s == null || s.length == 0 || s.equals(" "))
			this.setText("")
		else
			this.setText(pre + s + post)
	}

	/* Font resizing */
	private var wishedFont: Font = this.getFont()

	override def setFont(font: Font) {
		wishedFont = font
		super.setFont(font)
	}

	override def setText(newText: String) {
		super.setText(newText)
		adjustFontSize()
	}

	private def adjustFontSize() {
		if (maxWidth > 0) {
			super.setFont(wishedFont)
			val nameWidth = this.getPreferredSize.width

			if (nameWidth > maxWidth) {
				val font = this.wishedFont
				// Scales the requested size by the overflow ratio. For example, size 12 with a
				// limit of 100 and a preferred width of 150 gives 8.
				val targetSize = font.getSize.asInstanceOf[Float] * maxWidth / nameWidth
				super.setFont(font.deriveFont(targetSize))
			} else {
				super.setFont(wishedFont)
			}
		}
	}
}
