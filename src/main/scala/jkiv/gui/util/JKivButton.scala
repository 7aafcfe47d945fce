/*
 * Button styled from the "Button" font and KivButton colour resources.
 */
package jkiv.gui.util

import jkiv.gui.kivrc.JComponentKivRC
import javax.swing._

class JKivButton extends JButton with JComponentKivRC {
  def this(icon: Icon) = {
    this ()
    setIcon(icon);
  }

  def this(text: String) = {
    this ()
    setText(text)
  }

  def this(a: Action, icon: Icon) = {
    this ()
    setIcon(icon)
    // Registered only as a listener, so the action's name and enabled state are not applied.
    addActionListener(a)
  }

  setFont("Button")
  setBackground("KivButton.BG")
  setForeground("KivButton.FG")
}
