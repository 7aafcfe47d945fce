/*
 * Command whose apply returns the KIVInterface produced by its Backtrack call.
 */
package kiv.communication

case class BacktrackCommand() extends Command with CosiCommand with SubproofCommand {
def apply(kiv: KIVInterface): KIVInterface = kiv.Backtrack()
}
