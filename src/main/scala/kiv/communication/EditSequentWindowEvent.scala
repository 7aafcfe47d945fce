package kiv.communication

import scala.reflect.ClassTag

/**
  * Opens a dialog where one or multiple sequences may be edited with an action check.
  * @param title The title of the dialog. Something like 'Edit Induction Variables'.
  * @param message The message to be displayed in the dialog.
  * @param initialValue The initial value
  * @param parse Function that parses the edited text.
  * @param stringify Serializes the sequents so they may be displayed
  * @tparam T Sequent type.
  */
case class EditSequentWindowEvent[T: ClassTag](title: String,
                                               message: String,
                                               initialValue: T,
                                               parse: String => T,
                                               stringify: T => String) extends Event {
  /**
   * The ClassTag from the context bound is captured when the event is built, so it remains
   * available here even though T is erased at runtime.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.editSequentWindow(title, message, initialValue, parse, stringify)
}
