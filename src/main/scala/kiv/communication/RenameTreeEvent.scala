package kiv.communication

/**
  * Renames a tree.
  * @param treeId The id of the tree.
  * @param newTitle The new title of the tree.
  */
case class RenameTreeEvent(treeId: Int, newTitle: String) extends Event {
  /**
   * Passes the id and title through unchanged, with no validation here.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.renameTree(treeId, newTitle)
}
