package kiv.communication

/**
  * Displays a new proof tree
  * @param treeData The data of the tree.
  */
case class ProofTreeEvent(treeData: TreeData) extends Event {
  /**
   * The tree data is forwarded as is, and the GUI handles display.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.proofTree(treeData)
}
