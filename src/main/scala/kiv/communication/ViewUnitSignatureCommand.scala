/*
 * Command object that forwards its unit name to the interface's ViewSignature when applied.
 */
package kiv.communication

import kiv.project.Unitname

case class ViewUnitSignatureCommand(unitname: Unitname) extends Command with CosiCommand {
   def apply(kiv: KIVInterface) = kiv.ViewSignature(unitname)
}
