/*
 * Applying this command calls AddLocalCutRulesAsk and returns the KIVInterface it yields.
 */
package kiv.communication

case class AddLocalCutRulesAskCommand() extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.AddLocalCutRulesAsk()
}
