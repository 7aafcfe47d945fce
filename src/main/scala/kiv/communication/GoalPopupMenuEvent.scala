package kiv.communication

//Displays a Popup in the current goal window which enables the user to select a sequent to display, list contains the names of the sequents
case class GoalPopupMenuEvent(seqlist : List[String]) extends Event{
  /**
   * Names are forwarded unchanged; empty lists and duplicate names are not checked here.
   */
  override def apply(GUI : GUIinterface): Unit = GUI.goalPopupMenu(seqlist)
}
