/*
 * Command holding one Unitname, passed unchanged to kiv.UninstallUnit, whose result apply returns.
 */
package kiv.communication

import kiv.project.Unitname

case class UninstallUnitCommand(unitname: Unitname)
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallUnit(unitname)
}
