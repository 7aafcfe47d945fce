/*
 * Command object that, when applied, passes its unit names (empty by default) to
 * InstallSpecifications.
 */
package kiv.communication

import kiv.project.Unitname

case class InstallSpecificationsCommand(unitnames: List[Unitname] = List()) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.InstallSpecifications(unitnames)
}
