package jkiv.gui.util

import java.awt.Component
import javax.swing.JSplitPane

import jkiv.gui.kivrc.JComponentKivRC

/**
 * Split pane of the front end. orientation is JSplitPane.HORIZONTAL_SPLIT (side by side) or
 * VERTICAL_SPLIT; with continuousLayout the parts are redrawn while the divider moves.
 */
class JKivSplitPane(orientation: Int, continuousLayout: Boolean, left: Component, right: Component)
    extends JSplitPane(orientation, continuousLayout, left, right) with JComponentKivRC {

  def this(orientation: Int) = this(orientation, true, null, null)

  setOneTouchExpandable(true)
  setResizeWeight(0.5)
}
