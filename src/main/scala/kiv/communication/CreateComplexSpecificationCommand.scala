/*
 * Command object that passes the used unit names to KIVInterface.CreateComplexSpecification and
 * returns the resulting interface.
 */
package kiv.communication

import kiv.project._

case class CreateComplexSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateComplexSpecification(usedUnitnames)
}
