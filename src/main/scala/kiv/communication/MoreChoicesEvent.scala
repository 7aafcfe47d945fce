package kiv.communication

/**
 * Ask the user to choose among several items.
 * @param items What choices the user can choose among (strings)
 * @param label What this choice represents. Displayed on the window containing the choice as
 *              an explanation for what the choice is for.
 * @param title Text on the title bar of the window
 * @param buttons Options buttons that the user can press to make the choice.
 * @param initiallyselected  Changing this parameter
 *                           causes that boxes appearing as selected when the window is opened.
 */
case class MoreChoicesEvent(items : List[String],
                            label : String,
                            title : String,
                            buttons : List[String],
                            initiallyselected : List[Int]) extends Event {
  /**
   * Passes items, buttons and the selection indices to the GUI as given; this event does not check
   * them against each other.
   */
  override def apply(GUI: GUIinterface) = GUI.MoreChoices(items, label, title, buttons, initiallyselected)
}
