/*
 * Parameterless command; apply delegates to specificationAdd and returns the interface that call
 * produces.
 */
package kiv.communication

case class SpecificationAddCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.specificationAdd()

}
