/*
 * A parameterless command, also a SubproofCommand, that returns kiv.viewSpecification()'s
 * resulting interface.
 */
package kiv.communication

case class ViewSpecificationCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewSpecification()
}
