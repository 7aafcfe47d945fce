/*
 * Combo box using the "KIV" font, a text-field editor and the default renderer; models come from
 * an argument or from an item array.
 */
package jkiv.gui.util

import jkiv.gui.kivrc.JComponentKivRC
import javax.swing._

class JKivComboBox[T <: AnyRef]() extends JComboBox[T] with JComponentKivRC {
   setFont("KIV")
   setEditor(new JKivComboBoxEditor())
   setRenderer(new DefaultListCellRenderer())
   
   def this (aModel: ComboBoxModel[T]) = {
      this ()
      setModel(aModel)
   }
   
   def this(items : Array[T]) = {
      this ()
      setModel(new DefaultComboBoxModel[T](items))
   }
}
