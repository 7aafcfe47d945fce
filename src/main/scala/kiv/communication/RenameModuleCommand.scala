/*
 * Parameterless command; apply delegates to renameModule and returns the interface that call
 * produces.
 */
package kiv.communication

case class RenameModuleCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameModule()

}
