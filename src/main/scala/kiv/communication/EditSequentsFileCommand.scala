/*
 * Command forwarding an optional unit name to EditSequentsFile; it is also marked as a
 * SubproofCommand.
 */
package kiv.communication

import kiv.project.Unitname

case class EditSequentsFileCommand(unitname: Option[Unitname]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.EditSequentsFile(unitname)
}
