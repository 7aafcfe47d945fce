package kiv.communication

/**
  * Exports a tree.
  * @param treeId The id of the tree.
  * @param filename The filename of the exported tree.
  */
case class ExportTreeEvent(treeId: Int, filename: String) extends Event {
  /**
   * The filename reaches the GUI unchanged, with no path checks here.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.exportTree(treeId, filename)
}
