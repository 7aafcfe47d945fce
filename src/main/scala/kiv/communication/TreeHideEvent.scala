/*
 * Carries a tree id; applying it forwards that id to the GUI's treeHide.
 */
package kiv.communication

case class TreeHideEvent(treeId: Integer) extends Event {
  override def apply(GUI: GUIinterface) = GUI.treeHide(treeId)
}
