/*
 * Event holding either a Goal or a String; the auxiliary constructors wrap each in Left or Right,
 * and apply forwards the Either unchanged.
 */
package kiv.communication

//Sets the goals text display
case class WriteGoalEvent(goal : Goal Either String) extends Event{
  def this(goal : Goal) = this(Left(goal))
  def this(goal : String) = this(Right(goal))
  override def apply(GUI : GUIinterface): Unit = GUI.writeGoal(goal)
}
