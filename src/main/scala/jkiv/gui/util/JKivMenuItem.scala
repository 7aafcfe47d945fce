/*
 * Menu item styled with MenuItem colours and the "Menu" font.
 */
package jkiv.gui.util

import jkiv.gui.kivrc.JComponentKivRC
import javax.swing._
import javax.swing.plaf.basic.BasicMenuItemUI

class JKivMenuItem(text: String) extends JMenuItem(text) with JComponentKivRC {
  def this(action: AbstractAction) {
    this (action.getValue("Name").asInstanceOf[String])
    setAction(action)
  }
  
  setBackground("MenuItem.BG")
  setForeground("MenuItem.FG")
  setFont("Menu")
  
  // A click fires the item with zero press time, then clears the menu path, falling back to the
  // default selection manager when given null.
  setUI(new BasicMenuItemUI {
    override def doClick(msm: MenuSelectionManager): Unit = {
      val realMsm = if (msm == null) MenuSelectionManager.defaultManager else msm
      menuItem.doClick(0)
      realMsm.clearSelectedPath
    }
  })
}
