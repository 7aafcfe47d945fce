/*
 * Applying this command hands the name list to AddLocalCutRules and returns the updated interface.
 */
package kiv.communication

case class AddLocalCutRulesCommand(names: List[String]) extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.AddLocalCutRules(names)
}
