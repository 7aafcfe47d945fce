/*
 * Wraps the AddSpecheuinfo call as an argumentless command whose apply returns the interface that
 * call yields.
 */
package kiv.communication

case class AddSpecheuinfoCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddSpecheuinfo()
}
