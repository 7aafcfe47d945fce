/*
 * A singleton event that, when applied, tells the GUI to exit.
 */
package kiv.communication

case object ExitEvent extends Event {
 override def apply(GUI: GUIinterface) { GUI.exit() }
}
