/*
 * Parameterless command; apply delegates to renameSpecification and returns the interface that
 * call produces.
 */
package kiv.communication

case class RenameSpecificationCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameSpecification()

}
