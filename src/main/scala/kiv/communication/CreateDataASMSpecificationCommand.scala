/*
 * Command object that forwards the used unit names to CreateDataASMSpecification and returns the
 * interface that call yields.
 */
package kiv.communication

import kiv.project._

case class CreateDataASMSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateDataASMSpecification(usedUnitnames)
}
