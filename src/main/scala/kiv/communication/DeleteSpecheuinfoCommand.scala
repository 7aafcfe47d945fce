/*
 * Wraps the DeleteSpecheuinfo call as an argumentless command whose apply returns the interface
 * that call yields.
 */
package kiv.communication

case class DeleteSpecheuinfoCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSpecheuinfo()
}
