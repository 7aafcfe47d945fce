/*
 * Command whose apply passes its single unit name to the interface's ReloadonlythisUnit.
 */
package kiv.communication

import kiv.project._

case class ReloadonlythisUnitCommand(unitname: Unitname) extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadonlythisUnit(unitname) }
