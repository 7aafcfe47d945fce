/*
 * Wraps an integer id and passes it, when applied, to KIVInterface.ApplyProofLemma, returning that
 * call's result unchanged.
 */
package kiv.communication

case class ApplyProofLemmaCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ApplyProofLemma(id)
}
