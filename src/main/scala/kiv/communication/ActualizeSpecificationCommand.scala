/*
 * Holds one unit name; apply returns the interface that ActualizeSpecification yields for it.
 */
package kiv.communication

import kiv.project.Specname

case class ActualizeSpecificationCommand(unitname : Specname) extends Command with CosiCommand {
    def apply(kiv : KIVInterface): KIVInterface = kiv.ActualizeSpecification(unitname)
}
