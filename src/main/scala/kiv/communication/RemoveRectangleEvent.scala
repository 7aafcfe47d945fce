/*
 * Carries a tree id; applying it hands that id to the GUI's removeRectangle.
 */
package kiv.communication

case class RemoveRectangleEvent(treeId: Integer) extends Event {
  override def apply(GUI: GUIinterface) = GUI.removeRectangle(treeId)
}
