/*
 * A modal checklist dialog: one check box per item, with All and None buttons that tick or clear
 * every box. Any button other than Cancel sends the ticked items. Cancel or closing the window
 * sends None.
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
 * Lets the user tick some of the items (MoreChoicesEvent); a button other than Cancel sends the
 * ticked items with their positions (from 0) and the button's label.
 */
class MoreChoicesDialog(items: List[String], label: String, title: String, buttons: List[String],
                        initiallyselected: List[Int]) extends KivDialog(title, label) {
  setModal(true)
  /**
   * initiallyselected holds positions counted from 0, and any box whose position is listed starts
   * ticked.
   */
  private val boxes = items.zipWithIndex.map { case (it, i) => new JKivCheckBox(it, initiallyselected.contains(i)) }
  private val box = JKivBox.createVerticalJKivBox()
  box.setBackground("Input.Choice.BG")
  boxes.foreach(box.add)
  private val allButton = new JKivButton("All")
  allButton.addActionListener((_: ActionEvent) => boxes.foreach(_.setSelected(true)))
  private val noneButton = new JKivButton("None")
  noneButton.addActionListener((_: ActionEvent) => boxes.foreach(_.setSelected(false)))
  private val top = new JKivPanel
  top.add(allButton)
  top.add(noneButton)
  private val center = new JKivPanel
  center.setLayout(new BorderLayout)
  center.add(top, BorderLayout.NORTH)
  private val sp = new JKivScrollPane(box)
  center.add(sp, BorderLayout.CENTER)
  getContentPane.add(center, BorderLayout.CENTER)

  private def accept(button: String): Unit = {
    // For example, with items a, b and c and boxes 0 and 2 ticked, chosen is List((a, 0), (c, 2)).
    // With nothing ticked, an empty list is still sent with the button.
    val chosen = boxes.zipWithIndex.filter(_._1.isSelected).map { case (_, i) => (items(i), i) }
    answer(MoreChoicesDialogCommand(Some((chosen, button))))
  }

  /**
   * lastButton holds the label of the button that led here, so it is sent along.
   */
  override def okay(): Unit = accept(lastButton)
  override def buttonPressed(name: String): Unit = accept(name)
  override def cancel(): Unit = answer(MoreChoicesDialogCommand(None))

  addChoiceButtons(buttons)
  pack()
  limitWindowSize()
  setCenteredLocation()
  setVisible(true)
}
