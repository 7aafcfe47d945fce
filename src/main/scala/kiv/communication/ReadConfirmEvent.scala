/*
 * Holds confirmation text and a flag, and passes them unchanged to GUIinterface.readConfirm when
 * applied.
 */
package kiv.communication

case class ReadConfirmEvent(text: String, flag: Boolean) extends Event { override def apply(GUI: GUIinterface) = GUI.readConfirm(text, flag)}
