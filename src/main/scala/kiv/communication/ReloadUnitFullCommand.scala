/*
 * Command carrying an optional unit name, passed unchanged to kiv.ReloadUnitFull.
 */
package kiv.communication

import kiv.project.Unitname

case class ReloadUnitFullCommand(unitname: Option[Unitname]) extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadUnitFull(unitname)
}
