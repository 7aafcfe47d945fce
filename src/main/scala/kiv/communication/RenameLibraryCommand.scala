/*
 * Command that carries a list of unit names and passes it unchanged to renameLibrary when applied,
 * returning the resulting interface.
 */
package kiv.communication

import kiv.project.Unitname

case class RenameLibraryCommand(unitNames: List[Unitname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameLibrary(unitNames)

}
