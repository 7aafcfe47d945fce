/*
 * A modal dialog that shows the development graph in a GraphPanel with multiple selection on. The
 * panel is registered with the graph so updates from the engine reach it while the dialog is open.
 * Each way of closing goes through finish.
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
 * Lets the user select units in the development graph (NodechoicelistEvent): a click selects a
 * unit, control click adds units. The graph is received from the engine while the dialog is open.
 */
class NodeChoiceDialog(buttons: List[String], graph: GraphListenable[Unitname])
    extends KivDialog("Select Units", "Select the units (control click selects several)") {
  setModal(true)
  /**
   * A separate flag from KivDialog's, guarding both the unregistering and the send so they happen
   * at most once.
   */
  private var answered = false
  private val panel = new GraphPanel[Unitname](_.name)
  panel.multiSelect = true
  private val sp = new JKivScrollPane(panel)
  sp.setPreferredSize(new Dimension(700, 500))
  getContentPane.add(sp, BorderLayout.CENTER)
  // graph may be null, in which case the panel stays empty and is never registered.
  if (graph != null) graph.register(panel)

  private def finish(res: NodechoiceResult): Unit = {
    if (!answered) {
      answered = true
      // The panel is unregistered before the result is sent, so it receives no updates after the
      // answer.
      if (graph != null) graph.unregister(panel)
      KIVSystem.sendKIV(res)
    }
    close()
  }

  // A double click answers with just that node, whatever else is selected.
  panel.onDoubleClick = n => finish(new NodechoiceResult(List(n)))
  override def okay(): Unit = finish(new NodechoiceResult(panel.selected.toList))
  /**
   * The button's label is not part of the result. Every button other than Cancel sends the current
   * selection.
   */
  override def buttonPressed(name: String): Unit = finish(new NodechoiceResult(panel.selected.toList))
  override def cancel(): Unit = finish(new NodechoiceResult())

  addChoiceButtons(buttons)
  pack()
  limitWindowSize()
  setCenteredLocation()
  setVisible(true)
}
