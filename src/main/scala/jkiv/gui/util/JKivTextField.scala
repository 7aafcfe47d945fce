/*
 * A single-line text field that uses the "KIV" font, highlights matching brackets at the caret
 * while editable, and returns its text trimmed and compacted while editable. Style setters and
 * painting go through the JComponentKivRC versions.
 */
package jkiv.gui.util

import java.awt.Graphics
import javax.swing._

import jkiv.GlobalProperties
import jkiv.gui.kivrc.JComponentKivRC
import jkiv.util._

class JKivTextField(text: String = null, columns: Int = 0) extends JTextField(text, columns) with ParenMatcher with JComponentKivRC {
	def this(columns: Int) = this(null, columns)
	this.setFont("KIV")
	JKivTextBase.init(this)
	
	override def setFont (fontName: String) = super[JComponentKivRC].setFont(fontName)
	override def setBackground (bgName: String) = super[JComponentKivRC].setBackground(bgName)
	override def setForeground (fgName: String) = super[JComponentKivRC].setForeground(fgName)
	override def createToolTip () = super[JComponentKivRC].createToolTip()
	override def paintComponent (g: Graphics) = super[JComponentKivRC].paintComponent(g)
	
	def setSelectionColor(selName: String) = super[JTextField].setSelectionColor(GlobalProperties.getColor(selName))
	
	// Paren matching
	private var showMatchingParents = true
	def setShowMatching (show: Boolean) {
		showMatchingParents = show
		if (showMatchingParents) matchBrackets()
	}
	/**
	 * Does nothing when matching is switched off, the field is read-only, or the caret is at
	 * position 0, where no character precedes it.
	 */
	override def matchBrackets() {
		if (showMatchingParents && isEditable) {
			val dot = getCaret.getDot
			if (dot > 0)
				BracketMatcher.theMatcher.matchBrackets(this, dot)
		}
	}
	
	override def getText() = if (isEditable) StringUtilities.trimAndCompactify(super.getText) else super.getText
	/**
	 * Returns the text exactly as typed, without the cleanup that getText applies.
	 */
	def getTypedText() = super.getText
}
