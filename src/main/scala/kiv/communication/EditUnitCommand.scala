/*
 * Holds one unit name and passes it unchanged to the interface's editUnit; unlike its sibling edit
 * commands, it does not mix in SubproofCommand.
 */
package kiv.communication

import kiv.project.Unitname

case class EditUnitCommand(unit : Unitname) extends CosiCommand{
  def apply(kiv : KIVInterface) = kiv.editUnit(unit)
}
