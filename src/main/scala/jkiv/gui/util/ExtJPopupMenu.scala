/*
 * Popup menu using the "Menu" resource font and heavyweight popups; items built from actions get
 * the menu's font, and null arguments are ignored, returning null.
 */
package jkiv.gui.util

import jkiv.gui.kivrc.JComponentKivRC
import javax.swing._

class ExtJPopupMenu(title: String = null) extends JPopupMenu(title) with JComponentKivRC {
  /**
   * Public flag that setAnswered turns on; no code here clears it.
   */
  var answered = false

  setFont("Menu")

  // force heavyweight popups, both as the default and for this menu
  JPopupMenu.setDefaultLightWeightPopupEnabled(false)
  setLightWeightPopupEnabled(false)

  def setAnswered() {answered = true}

  override def add(action: Action): JMenuItem =
    if (action != null) {
      val jmi = super.add(action)
      jmi.setFont(getFont())
      jmi
    } else null;

  override def add(jmi: JMenuItem): JMenuItem =
    if (jmi != null) super.add(jmi)
    else null
}
