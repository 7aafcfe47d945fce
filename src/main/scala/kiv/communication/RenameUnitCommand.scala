/*
 * Command that pairs a unit name with an optional new name; apply forwards both unchanged to
 * renameUnit, so a None reaches it as is.
 */
package kiv.communication

import kiv.project.Unitname

case class RenameUnitCommand(originalName: Unitname, newName: Option[String]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameUnit(originalName, newName)

}
