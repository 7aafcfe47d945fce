/*
 * A singleton event that, when applied, tells the GUI to close.
 */
package kiv.communication

case object CloseEvent extends Event {
   override def apply(GUI: GUIinterface) { GUI.close() }
}
