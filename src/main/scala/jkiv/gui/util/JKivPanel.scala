/*
 * Scrollable panel with 50-pixel scroll steps that never tracks viewport height.
 */
package jkiv.gui.util

import javax.swing._
import java.awt._
import jkiv.gui.kivrc.JComponentKivRC

class JKivPanel extends JPanel with Scrollable with JComponentKivRC {
  override def getPreferredScrollableViewportSize(): Dimension = getPreferredSize()
  override def getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 50
  override def getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 50
  /**
   * True only inside a JViewport whose width lies between the UI's preferred and maximum widths,
   * e.g. width 400 with 300 and 500; a null size gives false.
   */
  override def getScrollableTracksViewportWidth(): Boolean = {
     getParent match {
        case port : JViewport => {
          val w = port.getWidth
          val min = getUI().getPreferredSize(this)
          val max = getUI().getMaximumSize(this)
          min != null && max != null && w >= min.width && w <= max.width
        }
        case _ => false
     }
  }
  override def getScrollableTracksViewportHeight(): Boolean = false
}
