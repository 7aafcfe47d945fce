/*
 * Holds an error message and delivers it to GUIinterface.writeError when applied to a GUI.
 */
package kiv.communication

case class WriteErrorEvent(errorMessage:String) extends Event {override def apply(GUI:GUIinterface) = GUI.writeError(errorMessage)}
