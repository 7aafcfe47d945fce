package jkiv.util

import javax.swing.SwingUtilities
import javax.swing.event.{CaretEvent, CaretListener, DocumentEvent, DocumentListener}
import javax.swing.text.{Document, JTextComponent}

import jkiv.GlobalProperties
import jkiv.gui.util.ParenMatcher

/**
 * Common set-up of the text components of the front end: selection colours from the kivrc
 * settings, and the bracket matching of ParenMatcher components following the caret and the
 * edits.
 */
object JKivTextBase {

  def init(comp: JTextComponent): Unit = {
    comp.setSelectionColor(GlobalProperties.getColor("Text.Selection.BG"))
    comp match {
      case pm: ParenMatcher =>
        // Highlights are changed after the notification, not during it.
        def rematch(): Unit = SwingUtilities.invokeLater(new Runnable { def run(): Unit = pm.matchBrackets() })
        comp.addCaretListener(new CaretListener {
          def caretUpdate(e: CaretEvent): Unit = rematch()
        })
        val docListener = new DocumentListener {
          def insertUpdate(e: DocumentEvent): Unit = rematch()
          def removeUpdate(e: DocumentEvent): Unit = rematch()
          def changedUpdate(e: DocumentEvent): Unit = ()
        }
        comp.addPropertyChangeListener("document", e => {
          e.getOldValue match { case d: Document => d.removeDocumentListener(docListener); case _ => }
          e.getNewValue match { case d: Document => d.addDocumentListener(docListener); case _ => }
          rematch()
        })
        comp.getDocument.addDocumentListener(docListener)
      case _ =>
    }
  }
}
