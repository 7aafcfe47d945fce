/*
 * Event that, when applied to a GUIinterface, passes its four flags unchanged to
 * enableStrategyButtons.
 */
package kiv.communication

case class EnableStrategyButtonsEvent(save : Boolean, close : Boolean, backtrack : Boolean, previousNext : Boolean) extends Event{
  override def apply(GUI : GUIinterface): Unit = GUI.enableStrategyButtons(save, close, backtrack, previousNext)
}
