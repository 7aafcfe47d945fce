/*
 * Applying it hands the single unit name to the KIVInterface and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Specname



case class CreateASMRenamingSpecificationCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateASMRenamingSpecification(unitname)
}
