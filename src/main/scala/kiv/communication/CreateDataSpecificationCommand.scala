/*
 * Command object that forwards the used unit names to CreateDataSpecification, returning the
 * updated KIVInterface it produces.
 */
package kiv.communication

import kiv.project._

case class CreateDataSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateDataSpecification(usedUnitnames)
}
