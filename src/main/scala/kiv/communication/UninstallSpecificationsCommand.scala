/*
 * Command holding a list of unit names, empty by default, passed unchanged to
 * kiv.UninstallSpecifications when applied.
 */
package kiv.communication

import kiv.project.Unitname

case class UninstallSpecificationsCommand(unitnames: List[Unitname] = Nil)
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallSpecifications(unitnames)
}
