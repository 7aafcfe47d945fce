/*
 * Command object that forwards its unit name to the interface's ViewUnit when applied.
 */
package kiv.communication

import kiv.project.Unitname

case class ViewUnitCommand(unitname: Unitname) extends Command with CosiCommand {
   def apply(kiv: KIVInterface) = kiv.ViewUnit(unitname)
}
