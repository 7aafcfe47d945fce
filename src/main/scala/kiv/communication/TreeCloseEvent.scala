/*
 * Carries a tree id; applying it forwards that id to the GUI's treeClose.
 */
package kiv.communication

case class TreeCloseEvent(treeId: Integer) extends Event {
  override def apply(GUI: GUIinterface) = GUI.treeClose(treeId)
}
