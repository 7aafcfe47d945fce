/*
 * Wraps an integer id and forwards it to KIVInterface.SwitchGoal; it is also tagged
 * SubproofCommand.
 */
package kiv.communication

case class SwitchGoalCommand(id : Int)     extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.SwitchGoal(id)
}
