/*
 * Command object that forwards its unit name to the interface's hideUnit when applied.
 */
package kiv.communication

import kiv.project.Unitname

case class HideUnitCommand(unitname: Unitname) extends Command with CosiCommand {
   def apply(kiv: KIVInterface) = kiv.hideUnit(unitname)
}
