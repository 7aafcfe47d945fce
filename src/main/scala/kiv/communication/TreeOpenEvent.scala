/*
 * Carries a tree id; applying it forwards that id to the GUI's treeOpen.
 */
package kiv.communication

case class TreeOpenEvent(treeId: Integer) extends Event {
  override def apply(GUI: GUIinterface) = GUI.treeOpen(treeId)
}
