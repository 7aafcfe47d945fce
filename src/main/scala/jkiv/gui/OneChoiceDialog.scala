/*
 * A modal list dialog with single selection and the first item preselected. A button other than
 * Cancel, or a double click, answers with the selected item, its position and the button's label.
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
 * Lets the user choose one of the items (OneChoiceDialogEvent); a button other than Cancel (or a
 * double click, meaning the first button) sends the item with its position (from 0).
 */
class OneChoiceDialog(items: List[String], label: String, title: String, buttons: List[String])
    extends KivDialog(title, label) {
  setModal(true)
  private val model = new DefaultListModel[String]
  items.foreach(model.addElement)
  private val choiceList = new MultiLineList[String](model)
  choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
  if (items.nonEmpty) choiceList.setSelectedIndex(0)
  choiceList.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit =
      if (e.getClickCount == 2 && buttons.nonEmpty) accept(buttons.head)
  })
  private val sp = new JKivScrollPane(choiceList)
  // The height grows 22 per item from 40 and is capped at 500. For example, 5 items give 150, and
  // 30 items would give 700, so 500 is used.
  sp.setPreferredSize(new Dimension(450, math.min(500, 40 + 22 * items.length)))
  getContentPane.add(sp, BorderLayout.CENTER)

  private def accept(button: String): Unit = {
    val i = choiceList.getSelectedIndex
    // With no item selected nothing is sent and the dialog stays open. Only an empty items list
    // starts without a selection.
    if (i >= 0) answer(OnechoiceDialogCommand(Some(((items(i), i), button))))
  }

  /**
   * lastButton is the label of the pressed button, so an "OK" button is sent as such.
   */
  override def okay(): Unit = accept(lastButton)
  override def buttonPressed(name: String): Unit = accept(name)
  override def cancel(): Unit = answer(OnechoiceDialogCommand(None))

  addChoiceButtons(buttons)
  pack()
  limitWindowSize()
  setCenteredLocation()
  setVisible(true)
}
