/*
 * Holds one unit name; apply returns the interface that InstantiateSpecification yields for it.
 */
package kiv.communication

import kiv.project.Specname

case class InstantiateSpecificationCommand(unitname : Specname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface): KIVInterface = kiv.InstantiateSpecification(unitname)
}
