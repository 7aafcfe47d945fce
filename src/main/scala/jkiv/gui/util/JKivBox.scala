package jkiv.gui.util

import javax.swing._
import jkiv.gui.kivrc.JComponentKivRC

/**
 * Factory methods for creating a JKivBox.
 */
object JKivBox {
   /** Creates a horizontal box with themed JKiv components. */
   def createHorizontalJKivBox () : JKivBox = new JKivBox(BoxLayout.X_AXIS)
   /** Creates a vertical box with themed JKiv components. */
   def createVerticalJKivBox () : JKivBox = new JKivBox(BoxLayout.Y_AXIS)
}

/**
 * The axis should be a BoxLayout constant, as the factory methods pass.
 */
class JKivBox(axis: Int) extends Box(axis) with JComponentKivRC
