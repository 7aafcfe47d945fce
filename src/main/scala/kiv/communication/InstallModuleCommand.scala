/*
 * Parameterless command whose apply hands the interface to kiv.InstallModule and returns its
 * result.
 */
package kiv.communication

case class InstallModuleCommand()
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.InstallModule()
}
