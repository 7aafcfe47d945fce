/*
 * Holds one unit name; apply returns the interface that GenerateAssertionsDataASM yields for it.
 */
package kiv.communication

import kiv.project.Specname

case class GenerateAssertionsDataASMCommand(unitname : Specname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface): KIVInterface = kiv.GenerateAssertionsDataASM(unitname)
}
