/*
 * Event whose apply passes its status string to the GUI's writeStatus.
 */
package kiv.communication

case class WriteStatusEvent(status : String) extends Event{
  override def apply(GUI : GUIinterface) = GUI.writeStatus(status)
}
