/*
 * A modal input dialog in which the user types a value or picks one of the proposed items, and the
 * dialog sends it back. A picked item copies its text into the input field. Each edit runs check,
 * which calls validateChoice and updates the description label and the message line. A button
 * press runs accept, which runs the same validation and either answers with the value and the
 * button's label or shows the error and leaves the dialog open. The constructor builds the layout,
 * shows the dialog and blocks there until an answer closes it.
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
 * The input dialog of the engine (ChoiceDialogEvent): the user types a value (one line or
 * several) or takes one of the proposed items; the validator parses the text, and the label
 * describes the value (or the parse error). A button other than Cancel sends the value with the
 * button's label, Cancel sends no value.
 */
class ChoiceDialog[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String,
                                validator: InputValidator[T], buttons: List[String], oneline: Boolean,
                                defaultInput: Option[String]) extends KivDialog(title, null) {
  setModal(true)

  /**
   * The value of the item clicked last, passed to the validator as context. Editing the text does
   * not reset it.
   */
  private var selected: Option[T] = None

  private val description = new KivLabel(label(None))
  private val message = new JKivLabel(" ")
  private val input: JTextComponent with ParenMatcher =
    if (oneline) new JKivTextField(40) else {
      val t = new MultiLineLabel("")
      t.setEditable(true)
      t
    }

  private val listModel = new DefaultListModel[String]
  items.foreach(i => listModel.addElement(i._1))
  private val choiceList = new MultiLineList[String](listModel)
  choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
  // Selecting an item copies its text into the input, which fires the document listener and so
  // runs check.
  choiceList.addListSelectionListener(_ => {
    val i = choiceList.getSelectedIndex
    if (i >= 0) {
      selected = Some(items(i)._2)
      input.setText(items(i)._1)
    }
  })
  choiceList.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit =
      // A double click accepts with the first button, just as Return does through
      // addChoiceButtons.
      if (e.getClickCount == 2 && buttons.nonEmpty) accept(buttons.head)
  })

  input.getDocument.addDocumentListener(new DocumentListener {
    def insertUpdate(e: DocumentEvent): Unit = check()
    def removeUpdate(e: DocumentEvent): Unit = check()
    // Attribute changes do not alter the text, so they need no new validation.
    def changedUpdate(e: DocumentEvent): Unit = ()
  })

  private def text: String = input match {
    case f: JKivTextField => f.getTypedText().trim
    case t => t.getText.trim
  }

  /** Validates the text: Right(value, warning) or Left(error). */
  private def validateChoice(): Either[String, (T, String)] =
    try {
      // A selected item whose text was not changed is taken as it is.
      val sel = choiceList.getSelectedIndex
      // For example, with item " x " selected and the input "x", the item's own value is taken and
      // the validator is not called.
      if (sel >= 0 && items(sel)._1.trim == text) Right((items(sel)._2, ""))
      else Right(validator.validate(text, selected))
    } catch {
      // The engine's error lines are joined with spaces into one message. Any other exception
      // gives its message, or its toString when the message is null.
      case e: kiv.util.KIVError if e.errorstringlist.nonEmpty => Left(e.errorstringlist.mkString(" "))
      case e: Throwable => Left(Option(e.getMessage).getOrElse(e.toString))
    }

  private def check(): Unit = validateChoice() match {
    case Right((v, warning)) =>
      description.setDocument(label(Some(v)))
      // A single space keeps the message line at its height when there is nothing to say.
      message.setText(if (warning.isEmpty) " " else warning)
    case Left(err) =>
      description.setDocument(label(None))
      // An empty input shows no error, so a fresh dialog does not open with a complaint.
      message.setText(if (text.isEmpty) " " else err)
  }

  private def accept(button: String): Unit = validateChoice() match {
    case Right((v, _)) => answer(OwnchoiceDialogCommand[T](Some((v, button))))
    // An invalid value is not sent. The error is shown and the dialog stays open for correction.
    case Left(err) => message.setText(err)
  }

  /**
   * KivDialog sets lastButton before calling okay, so an "Okay"/"OK" button is sent with its own
   * label.
   */
  override def okay(): Unit = accept(lastButton)

  override def buttonPressed(name: String): Unit = accept(name)

  override def cancel(): Unit = answer(OwnchoiceDialogCommand[T](None))

  private val center = new JKivPanel
  center.setLayout(new BorderLayout(4, 4))
  center.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4))
  center.add(description, BorderLayout.NORTH)
  if (items.nonEmpty) {
    val sp = new JKivScrollPane(choiceList)
    sp.setPreferredSize(new Dimension(500, 200))
    center.add(sp, BorderLayout.CENTER)
  }
  private val inputPanel = new JKivPanel
  inputPanel.setLayout(new BorderLayout)
  if (oneline) inputPanel.add(input, BorderLayout.CENTER)
  else {
    val sp = new JKivScrollPane(input)
    sp.setPreferredSize(new Dimension(500, 150))
    inputPanel.add(sp, BorderLayout.CENTER)
  }
  inputPanel.add(message, BorderLayout.SOUTH)
  // Without items the input takes the centre, so it gets the space the list would have used.
  center.add(inputPanel, if (items.nonEmpty) BorderLayout.SOUTH else BorderLayout.CENTER)
  getContentPane.add(center, BorderLayout.CENTER)

  // Cancel is appended last, and the first given button becomes the one Return presses.
  addChoiceButtons(buttons)
  // The default text is set before the explicit check so the label describes it. The explicit
  // check also covers the case of no default.
  defaultInput.foreach(input.setText)
  check()
  pack()
  limitWindowSize()
  setCenteredLocation()
  input.requestFocusInWindow()
  // Showing a modal dialog blocks until it closes, so every listener and the layout must be ready
  // before this call.
  setVisible(true)
}
