/*
 * Holds one unit name; apply returns the interface that GenerateLabelsDataASM yields for it.
 */
package kiv.communication

import kiv.project.Specname

case class GenerateLabelsDataASMCommand(unitname : Specname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface): KIVInterface = kiv.GenerateLabelsDataASM(unitname)
}
