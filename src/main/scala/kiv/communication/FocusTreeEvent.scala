package kiv.communication

//Moves the tree so that the given coordinates are in the center of the visible area
case class FocusTreeEvent(treeid : Int, curX: Int, curY : Int) extends Event{
  /**
   * Coordinates are forwarded unchanged to the GUI; no range check happens here.
   */
  override def apply(GUI : GUIinterface): Unit = GUI.focusTree(treeid, curX, curY)
}
