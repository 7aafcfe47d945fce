/*
 * Wraps a theorem name and forwards it, when applied, to KIVInterface.DeleteTheorem, returning
 * that call's result.
 */
package kiv.communication

case class DeleteTheoremCommand(name : String) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.DeleteTheorem(name)
}
