/*
 * A modal editor that shows a value through stringify and, on Okay, turns the edited text back
 * into a value with parse before sending it.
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
 * Lets the user edit a value as text (EditSequentWindowEvent); Okay parses it (a parse error is
 * shown and the dialog stays), Cancel sends no value.
 */
class EditSequentDialog[T: ClassTag](title: String, message: String, initialValue: T,
                                     parse: String => T, stringify: T => String) extends KivDialog(title, message) {
  setModal(true)
  private val area = new MultiLineLabel(stringify(initialValue))
  area.setEditable(true)
  private val error = new JKivLabel(" ")
  private val sp = new JKivScrollPane(area)
  sp.setPreferredSize(new Dimension(700, 350))
  private val center = new JKivPanel
  center.setLayout(new BorderLayout)
  center.add(sp, BorderLayout.CENTER)
  center.add(error, BorderLayout.SOUTH)
  getContentPane.add(center, BorderLayout.CENTER)

  override def okay(): Unit =
    try {
      // answer runs only if parse returns. A failing parse skips it, so the dialog stays open with
      // the error shown below the text.
      answer(EditSequentWindowResult[T](Some(parse(area.getText))))
    } catch {
      // The engine's error lines are joined with spaces. Other exceptions show their message, or
      // their toString when the message is null.
      case e: kiv.util.KIVError if e.errorstringlist.nonEmpty => error.setText(e.errorstringlist.mkString(" "))
      case e: Throwable => error.setText(Option(e.getMessage).getOrElse(e.toString))
    }

  override def cancel(): Unit = answer(EditSequentWindowResult[T](None))

  // No default button is set, so Return adds a line in the text area instead of pressing Okay.
  addButtons(List("Okay", "Cancel"), null)
  pack()
  limitWindowSize()
  setCenteredLocation()
  setVisible(true)
}
