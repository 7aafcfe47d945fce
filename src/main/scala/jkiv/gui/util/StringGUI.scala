/*
 * A read-only text field, optionally preceded by a label, packed into one horizontal box that
 * fills the panel. As a property change listener it shows each event's new value as the field's
 * text, and setBackground colours field, label and box together.
 */
package jkiv.gui.util

import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import java.awt.event.MouseListener
import java.awt.{Color, GridLayout}
import javax.swing.Box
import jkiv.GlobalProperties

class StringGUI(label : String, fieldString : String) extends JKivPanel with PropertyChangeListener {
  override def setBackground(bgName : String) : Unit =
    setBackground(GlobalProperties.getColor(bgName))

  override def setBackground(bg : Color) = {
    // These vals may still be null when setBackground runs during construction, before the lines
    // below assign them.
    if(field != null)
      field.setBackground(bg)
    if(labelGUI != null)
      labelGUI.setBackground(bg)
    if(box != null)
      box.setBackground(bg)
  }

  private val box = Box.createHorizontalBox

  override def propertyChange(propertyChangeEvent : PropertyChangeEvent) = {
    val text : String = propertyChangeEvent.getNewValue.asInstanceOf[java.lang.String]
    field.setText(text)
  }

  def setText(s : String) : Unit = field.setText(s)

  def addGlobalMouseListener(l : MouseListener) : Unit = {
    addMouseListener(l)
    field.addMouseListener(l)
  }

  val field = new JKivTextField(fieldString) {
    override def getMaximumSize = {
      val d = getPreferredSize()
      // An unbounded maximum width lets the box stretch the field across the remaining space.
      d.width = scala.Int.MaxValue

      d
    }
  }
  field.setEditable(false)

  val labelGUI = if(label != null) {
    new JKivLabel(label)
  } else null

  if(labelGUI != null) {
    labelGUI.setFont("Label")
    box.add(labelGUI)
    box.add(Box.createHorizontalStrut(10))
  }
  box.add(field)

  add(box)

  setLayout(new GridLayout(1,1))
}
