package kiv.communication

//Sets the commands text display
case class WriteCommandEvent(commands : List[String]) extends Event{
  /**
   * The list is passed on as given, including when it is empty.
   */
  override def apply(GUI : GUIinterface): Unit = GUI.writeCommand(commands)
}
