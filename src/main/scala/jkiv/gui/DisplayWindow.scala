/*
 * Shows a read-only text in a non-modal window with one Close button, sized to its content within
 * bounds.
 */
package jkiv.gui

import java.awt.{BorderLayout, Dimension}
import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import javax.swing.{BorderFactory, DefaultListModel, ListSelectionModel}
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.text.JTextComponent

import jkiv.KIVSystem
import jkiv.gui.project.GraphPanel
import jkiv.gui.util._
import kiv.communication._
import kiv.project.Unitname

import scala.reflect.ClassTag

/**
 * Shows a text (plain or HTML) in a window of its own (WriteDisplayEvent); nothing is sent back.
 */
class DisplayWindow(title: String, message: String) extends KivDialog(title, null) {
  setModal(false)
  private val area = new MultiLineLabel(message)
  area.setEditable(false)
  private val sp = new JKivScrollPane(area)
  getContentPane.add(sp, BorderLayout.CENTER)
  addButtons(List("Close"), "Close")
  override def buttonPressed(name: String): Unit = close()
  pack()
  // The packed size plus 30 is clamped to between 400 and 1000 wide and 200 and 700 high. For
  // example, a packed width of 300 gives 330, which is raised to 400.
  setSize(new Dimension(math.max(400, math.min(getWidth + 30, 1000)), math.max(200, math.min(getHeight + 30, 700))))
  limitWindowSize()
  setCenteredLocation()
  // Moves the caret to the start so the window opens scrolled to the top.
  area.setCaretPosition(0)
  setVisible(true)
}
