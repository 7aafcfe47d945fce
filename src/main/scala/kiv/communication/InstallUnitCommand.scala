/*
 * Command that, when applied, hands its single unit name to InstallUnit.
 */
package kiv.communication

import kiv.project.Unitname

case class InstallUnitCommand(unitname: Unitname) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.InstallUnit(unitname)
}
