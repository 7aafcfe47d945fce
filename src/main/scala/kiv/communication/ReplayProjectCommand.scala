/*
 * Applying forwards the justinvalids flag to kiv.ReplayProject and returns its result.
 */
package kiv.communication

case class ReplayProjectCommand(justinvalids: Boolean) extends Command with CosiCommand{

  def apply(kiv: KIVInterface): KIVInterface = kiv.ReplayProject(justinvalids)

}
