/*
 * A non-modal window that shows a sequent with a label and, when given, a comment below. Closing
 * only hides it, so show can fill the same window again for the next node.
 */
package jkiv.gui

import java.awt.{BorderLayout, Dimension}

import jkiv.database.Sequent
import jkiv.gui.util._

/**
 * Shows a sequent of a proof tree node (ShowTreeSequentEvent, ShowNewSequentEvent) with its
 * label and the comment of the node; one window per tree, reused for the next node.
 */
class SequentWindow(title: String) extends KivDialog(title, null) {
  setModal(false)
  val label = new LabelGUI("")
  label.setFont("Label")
  val area = new SequentArea
  /**
   * The initial text colour is kept so each show can undo a colour set for an earlier sequent.
   */
  private val defaultForeground = area.getForeground
  area.globalHighlightCallback = e => area.applyGlobalHighlight(area.lastGlobalHighlightExpr, e)
  val comment = new MultiLineLabel("")
  comment.setEditable(false)
  private val sp = new JKivScrollPane(area)
  sp.setPreferredSize(new Dimension(600, 400))
  getContentPane.add(label, BorderLayout.NORTH)
  private val center = new JKivPanel
  center.setLayout(new BorderLayout)
  center.add(sp, BorderLayout.CENTER)
  getContentPane.add(center, BorderLayout.CENTER)
  addButtons(List("Close"), "Close")
  override def buttonPressed(name: String): Unit = close()
  override def cancel(): Unit = close()
  /**
   * Hiding instead of disposing keeps the window and its size for the next show.
   */
  override def close(): Unit = setVisible(false)

  def show(lbl: String, seq: Sequent, comm: String, textColorName: String): Unit = {
    label.setText(lbl)
    area.setForeground(defaultForeground)
    if (textColorName != null && textColorName.nonEmpty)
      // If the colour name gives no colour, the default foreground stays.
      jkiv.GlobalProperties.parseColor(textColorName).foreach(area.setForeground)
    area.setSequent(seq)
    comment.setDocument(if (comm == null) "" else comm)
    // The comment area is added only for a non-empty comment, so an empty one takes no space.
    if (comm != null && comm.nonEmpty) center.add(comment, BorderLayout.SOUTH)
    else center.remove(comment)
    // Packing and centring happen only when the window opens, so a size or position the user set
    // survives later nodes.
    if (!isVisible) {
      pack()
      limitWindowSize()
      setCenteredLocation()
      setVisible(true)
    }
    // Needed because the comment area may have been added or removed while the window was visible.
    revalidate()
    repaint()
  }
}
