/*
 * Frame that sets its window icon from GlobalProperties.iconimg.
 */
package jkiv.gui.util

import javax.swing._
import jkiv._

class JKivFrame(_title: String) extends JFrame(_title) {
  setIconImage(GlobalProperties.iconimg)
}
