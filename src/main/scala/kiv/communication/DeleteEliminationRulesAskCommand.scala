/*
 * Command that passes its varelim flag unchanged to KIVInterface.DeleteEliminationRulesAsk when
 * applied.
 */
package kiv.communication

case class DeleteEliminationRulesAskCommand(varelim: Boolean) extends CosiCommand {
  def apply(kiv: KIVInterface) = kiv.DeleteEliminationRulesAsk(varelim)
}
