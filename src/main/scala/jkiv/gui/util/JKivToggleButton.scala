/*
 * A toggle button showing an icon, styled on creation from the "Button" font and the KivButton
 * colour names.
 */
package jkiv.gui.util

import java.awt.Graphics
import javax.swing._

import jkiv.gui.kivrc.JComponentKivRC

class JKivToggleButton(icon: Icon) extends JToggleButton(icon) with JComponentKivRC {
	this.setFont("Button")
	this.setBackground("KivButton.BG")
	this.setForeground("KivButton.FG")
	
	/**
	 * These overrides send each call to the JComponentKivRC trait instead of the Swing one.
	 */
	override def setFont (fontName: String) = super[JComponentKivRC].setFont(fontName)
	override def setBackground (bgName: String) = super[JComponentKivRC].setBackground(bgName)
	override def setForeground (fgName: String) = super[JComponentKivRC].setForeground(fgName)
	override def createToolTip () = super[JComponentKivRC].createToolTip()
	override def paintComponent (g: Graphics) = super[JComponentKivRC].paintComponent(g)
}
