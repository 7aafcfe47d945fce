/*
 * Command object that takes a single unit name, not a list, and passes it to
 * CreateReducedDataASMSpecification.
 */
package kiv.communication

import kiv.project._

case class CreateReducedDataASMSpecificationCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateReducedDataASMSpecification(unitname)
}
