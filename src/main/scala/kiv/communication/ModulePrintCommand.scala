/*
 * Command object that carries a unit name and passes it to the interface's modulePrint.
 */
package kiv.communication

import kiv.project.Unitname

case class ModulePrintCommand(uname: Unitname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv.modulePrint(uname)
  }
}
