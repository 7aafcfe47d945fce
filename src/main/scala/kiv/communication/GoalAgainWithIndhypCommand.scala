/*
 * A parameterless command whose apply only forwards to the interface's GoalAgainWithIndhyp call.
 */
package kiv.communication

case class GoalAgainWithIndhypCommand() extends Command with CosiCommand with SubproofCommand {

  def apply(kiv: KIVInterface) = kiv.GoalAgainWithIndhyp()

}
