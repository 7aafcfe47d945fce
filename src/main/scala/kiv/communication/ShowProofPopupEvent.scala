package kiv.communication

/**
  * Show/Open/Bring up various GUI elements
  */
case class ShowProofPopupEvent(treeId: Integer) extends Event {
  /**
   * treeId is a boxed Integer, unlike TreeNodeInfoEvent's Int, and is forwarded unchanged.
   */
  override def apply(GUI: GUIinterface) {
    GUI showProofPopup treeId
  }
}
