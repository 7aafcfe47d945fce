/*
 * A tool bar whose background is set from a colour name.
 */
package jkiv.gui.util

import javax.swing._

import jkiv.GlobalProperties

class JKivToolBar extends JToolBar {
	def setBackground (bgName: String) = super.setBackground(GlobalProperties.getColor(bgName))
}
