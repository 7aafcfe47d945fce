/*
 * Wraps a lemma name and hands it, when applied, to KIVInterface.ApplyLemma, returning that call's
 * result.
 */
package kiv.communication

case class ApplyLemmaCommand(name : String) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ApplyLemma(name)
}
