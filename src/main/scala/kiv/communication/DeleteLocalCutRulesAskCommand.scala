/*
 * Applying this command calls DeleteLocalCutRulesAsk and returns the KIVInterface it yields.
 */
package kiv.communication

case class DeleteLocalCutRulesAskCommand() extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteLocalCutRulesAsk()
}
