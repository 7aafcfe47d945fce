/*
 * Combo box editor that shows and returns items as the text of a JKivTextField, attaching action
 * listeners to that field.
 */
package jkiv.gui.util

import javax.swing._
import java.awt._
import java.awt.event._
import java.util.EventListener

class JKivComboBoxEditor extends ComboBoxEditor with EventListener {
  var editor = new JKivTextField()

  def getEditorComponent(): Component = editor
  def getItem(): java.lang.Object = editor.getText()
  def selectAll(): Unit = ()
  /**
   * Casts to String, so a non-string item fails with ClassCastException.
   */
  def setItem(o: java.lang.Object): Unit = { editor.setText(o.asInstanceOf[String]) }

  def addActionListener(l: ActionListener): Unit = {
    editor.addActionListener(l)
  }
  def removeActionListener(l: ActionListener): Unit = {
    editor.removeActionListener(l)
  }
}
