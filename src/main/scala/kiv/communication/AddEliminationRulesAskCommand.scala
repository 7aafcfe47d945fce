/*
 * Wraps a call to AddEliminationRulesAsk, passing the varelim flag, and returns the resulting
 * interface.
 */
package kiv.communication

case class AddEliminationRulesAskCommand(varelim:Boolean) extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.AddEliminationRulesAsk(varelim)
}
