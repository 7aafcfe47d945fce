/*
 * Check-box menu item styled with the "Menu" font and MenuItem colours.
 */
package jkiv.gui.util

import jkiv.gui.kivrc.JComponentKivRC
import javax.swing._

class JKivCheckBoxMenuItem(_text: String, _sel: Boolean)
    extends JCheckBoxMenuItem(_text, _sel) with JComponentKivRC
{
    setFont("Menu")
    setBackground("MenuItem.BG")
    setForeground("MenuItem.FG")
   
   
   /**
    * Takes its label from the action's "Name" value before setAction binds the action.
    */
   def this(action: AbstractAction, _sel: Boolean) = {
      this(action.getValue("Name").asInstanceOf[String], _sel)
      setAction(action)
    }
}
