package kiv.communication

/**
 * Describes event to be executed for the GUI.
 */
abstract class Event {
  /**
   * Executes the event, changing the state of the GUI.
   *
   * @param GUI The abstracted state of the GUI to be displayed.
   */
  def apply(GUI : GUIinterface): Unit
}
