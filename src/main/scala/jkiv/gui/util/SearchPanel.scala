package jkiv.gui.util

import java.awt.BorderLayout
import java.awt.event.{ActionEvent, KeyAdapter, KeyEvent}
import javax.swing.event.{DocumentEvent, DocumentListener}

/**
 * A search line (hidden at first): every change of the text calls onSearch with it; Escape or
 * the close button hides the line and searches for the empty text.
 */
class SearchPanel(onSearch: String => Unit) extends JKivPanel {
  private val field = new JKivTextField(20)
  private val closeButton = new JKivButton("×")

  setLayout(new BorderLayout(4, 0))
  private val label = new JKivLabel("Find: ")
  label.setFont("Label")
  add(label, BorderLayout.WEST)
  add(field, BorderLayout.CENTER)
  add(closeButton, BorderLayout.EAST)
  setVisible(false)

  field.getDocument.addDocumentListener(new DocumentListener {
    def insertUpdate(e: DocumentEvent): Unit = onSearch(getSearchText)
    def removeUpdate(e: DocumentEvent): Unit = onSearch(getSearchText)
    def changedUpdate(e: DocumentEvent): Unit = ()
  })
  field.addKeyListener(new KeyAdapter {
    override def keyPressed(e: KeyEvent): Unit = if (e.getKeyCode == KeyEvent.VK_ESCAPE) toggleVisible
  })
  closeButton.addActionListener((_: ActionEvent) => toggleVisible)

  def getSearchText: String = field.getTypedText().trim

  /** Shows the search line (and focuses it) or hides it (and clears the search). */
  def toggleVisible: Unit = {
    setVisible(!isVisible)
    if (isVisible) field.requestFocusInWindow()
    else onSearch("")
    if (getParent != null) { getParent.revalidate(); getParent.repaint() }
  }
}
