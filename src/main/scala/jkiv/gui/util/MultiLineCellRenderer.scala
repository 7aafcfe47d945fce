package jkiv.gui.util

import java.awt._
import javax.swing._
import javax.swing.text._

/**
 * One text area is reused for every cell, so each call must reset text, colours and font.
 */
class MultiLineCellRenderer[T] extends JTextArea with ListCellRenderer[T] 
{
  setEditable(false)
  setBorder(BorderFactory.createEmptyBorder(2,2,2,2))

  /*
   * Shows the text of the value in this text area, colored
   * according to the selection state of the list.
   */
  override def getListCellRendererComponent(
    list: JList[_ <: T],
    value: T,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean): Component = {
    //Set the text.
    try
    {
      val doc = new PlainDocument()
      doc.insertString(0, value.toString, null)
      this.setDocument(doc)
    }
    catch
    {
      // Inserting at offset 0 of a new empty document cannot go out of range, so this is ignored.
      case e:BadLocationException => ()
    }

    if (isSelected) {
      setBackground(list.getSelectionBackground())
      setForeground(list.getSelectionForeground())
    } else {
      setBackground(list.getBackground())
      setForeground(list.getForeground())
    }

    setEnabled(list.isEnabled())
    setFont(list.getFont())
    
    this
  }
}
