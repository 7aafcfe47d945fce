/*
 * Holds one unit name; apply returns the interface that ReduceDataASM yields.
 */
package kiv.communication

import kiv.project.Specname

case class ReduceDataASMCommand(unitname : Specname) extends Command with CosiCommand {
    def apply(kiv : KIVInterface): KIVInterface = kiv.ReduceDataASM(unitname)
}
