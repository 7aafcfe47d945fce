/*
 * Wraps a Unitname and forwards it, when applied, to KIVInterface.CloseUnit, returning that call's
 * result.
 */
package kiv.communication

import kiv.project.Unitname

case class CloseUnitCommand(name : Unitname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.CloseUnit(name)
}
