/*
 * Event that, when applied, asks the GUI to display a titled message.
 */
package kiv.communication

case class WriteDisplayEvent(title : String, message : String) extends Event {
  override def apply(GUI: GUIinterface) = GUI.writeDisplay(title, message)
}
