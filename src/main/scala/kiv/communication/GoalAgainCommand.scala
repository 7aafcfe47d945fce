/*
 * A parameterless command whose apply only forwards to the interface's GoalAgain call.
 */
package kiv.communication

case class GoalAgainCommand() extends Command with CosiCommand with SubproofCommand {

  def apply(kiv: KIVInterface) = kiv.GoalAgain()

}
