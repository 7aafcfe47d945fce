/*
 * Command object that passes its specification names to the interface's EnrichSpecification when
 * applied.
 */
package kiv.communication

import kiv.project.Specname

case class EnrichSpecificationCommand(unitnames: List[Specname]) extends Command with CosiCommand {
   def apply(kiv: KIVInterface) = kiv.EnrichSpecification(unitnames)
}
