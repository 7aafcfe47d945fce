/*
 * Stateless singleton event that tells the GUI to open its KIV window.
 */
package kiv.communication

case object WindowKIVEvent extends Event {
  override def apply(GUI: GUIinterface): Unit =
    GUI.windowKIV()
}
