/*
 * Dialog that shows one component in the centre of its content pane and keeps that component's
 * title, icon, tooltip and index for the getters.
 */
package jkiv.gui.util

import jkiv.gui._
import java.awt._
import javax.swing._

class FDialog(title: String) extends KivDialog(title, null) {
  private var comp: Component = _
  private var index = 0
  private var cIcon: Icon = _
  private var cTitle: String = _
  private var cTip: String = _

  getContentPane().setLayout(new BorderLayout())

  /**
   * Also makes t the dialog title; icon, tip and index are only stored.
   */
  def addComponent(t: String, i: Icon, c: Component, tip: String, idx: Int): Unit = {
    cTitle = t
    cIcon = i
    comp = c
    cTip = tip
    index = idx

    setTitle(cTitle)
    getContentPane().add(comp, BorderLayout.CENTER)
  }

  def getCompTitle(): String = cTitle
  def getCompIcon(): Icon = cIcon
  def getComponent(): Component = comp
  def getCompTip(): String = cTip
  def getCompIndex(): Int = index
}
