/*
 * A JLabel that starts with the KIV font set through JComponentKivRC.
 */
package jkiv.gui.util

import javax.swing.JLabel
import jkiv.gui.kivrc.JComponentKivRC

class JKivLabel(_str : String = "") extends JLabel(_str) with JComponentKivRC
{
  setFont("KIV")
}
