/*
 * Command object that forwards the used unit names to CreateGenericDataSpecification and returns
 * whatever interface that call yields.
 */
package kiv.communication

import kiv.project._

case class CreateGenericDataSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateGenericDataSpecification(usedUnitnames)
}
