/*
 * A parameterless command whose apply only forwards to the interface's ShowGoalinfo call.
 */
package kiv.communication

case class ShowGoalinfoCommand() extends Command with CosiCommand with SubproofCommand {

  def apply(kiv: KIVInterface) = kiv.ShowGoalinfo()

}
