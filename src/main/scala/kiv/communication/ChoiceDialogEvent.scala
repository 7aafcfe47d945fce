package kiv.communication

import scala.reflect.ClassTag

/**
  * Ask the user to provide an input
 *
  * @param items What strings were previously entered by the user
  * @param label A function taking the parsed input
 *              as an argument (or nothing if the input could not be parsed)
 *              and returning a string that describes the current status of the input.
 *              This way we can tell the user about what is going on (eg parse errors)
  * @param title The title of the window in which the input is requested
  * @param validator A validator of type [[InputValidator]]
  * @param buttons The labels of the buttons the user can press to accept the input.
  * @param oneline If true, users will only be able to input a single line of text.
  * @param defaultInput If not None, this string will be preloaded into the input field.
  * @tparam T The output type of the validator
 */
case class ChoiceDialogEvent[T : ClassTag](items : List[(String, T)],
                                           label : Option[T] => String,
                                           title : String,
                                           validator: InputValidator[T],
                                           buttons : List[String],
                                           oneline : Boolean,
                                           defaultInput: Option[String] = None) extends Event {
  /**
   * Forwards every field unchanged, including the label function itself rather than a computed
   * string.
   */
  override def apply(GUI: GUIinterface) = GUI.choiceDialog(items, label, title, validator, buttons, oneline, defaultInput)
}

/**
 * Overloads for callers with a fixed label text instead of a function of the parsed input.
 */
object ChoiceDialogEvent {
  /**
   * The label ignores the parsed input, so the status text stays the same whether or not parsing
   * succeeds; defaultInput is left at None.
   */
  def apply[T : ClassTag](items : List[(String, T)],
                          label : String,
                          title : String,
                          validator: InputValidator[T],
                          buttons : List[String],
                          oneline : Boolean) :
  ChoiceDialogEvent[T] = ChoiceDialogEvent(items, _ => label, title, validator, buttons, oneline)

  /**
   * Same as above, but passes defaultInput through so the field can start with preloaded text.
   */
  def apply[T : ClassTag](items : List[(String, T)],
                          label : String,
                          title : String,
                          validator: InputValidator[T],
                          buttons : List[String],
                          oneline : Boolean,
                          defaultInput: Option[String]) :
  ChoiceDialogEvent[T] = ChoiceDialogEvent(items, _ => label, title, validator, buttons, oneline, defaultInput)
}
