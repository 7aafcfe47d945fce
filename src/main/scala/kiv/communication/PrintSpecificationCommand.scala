/*
 * Parameterless command whose apply returns whatever kiv.PrintSpecification yields for the given
 * interface.
 */
package kiv.communication

case class PrintSpecificationCommand()
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.PrintSpecification()
}
