/*
 * Applying this command hands the name list to DeleteLocalCutRules and returns the updated
 * interface.
 */
package kiv.communication

case class DeleteLocalCutRulesCommand(names: List[String]) extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteLocalCutRules(names)
}
