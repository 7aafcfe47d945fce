/*
 * Applying it hands the used unit names to the KIVInterface and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Specname



case class CreateASMRefinementSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateASMRefinementSpecification(usedUnitnames)
}
