/*
 * Command whose apply passes its single unit name to the interface's DeleteUnit.
 */
package kiv.communication

import kiv.project._

case class DeleteUnitCommand(unitname: Unitname) extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteUnit(unitname) }
