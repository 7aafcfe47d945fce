package jkiv.gui.util

import java.awt.Component
import javax.swing.JScrollPane

import jkiv.gui.kivrc.JComponentKivRC
import kiv.gui.Scaling

/**
 * Scroll pane of the front end: scrolls by a line of text per wheel step.
 */
class JKivScrollPane(view: Component) extends JScrollPane(view) with JComponentKivRC {
  def this() = this(null)

  getVerticalScrollBar.setUnitIncrement((16 * Scaling.fontscale).toInt)
  getHorizontalScrollBar.setUnitIncrement((16 * Scaling.fontscale).toInt)
}
