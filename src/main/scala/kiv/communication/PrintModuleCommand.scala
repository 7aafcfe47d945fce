/*
 * Parameterless command whose apply hands the interface to kiv.PrintModule and returns its result.
 */
package kiv.communication

case class PrintModuleCommand()
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.PrintModule()
}
