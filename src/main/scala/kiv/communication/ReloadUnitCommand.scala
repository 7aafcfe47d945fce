/*
 * Command holding one Unitname, passed unchanged to kiv.ReloadUnit, whose result apply returns.
 */
package kiv.communication

import kiv.project.Unitname

case class ReloadUnitCommand(unitname: Unitname)
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadUnit(unitname)
}
