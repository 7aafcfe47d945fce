/*
 * Forwards the rule names and varelim flag to AddEliminationRules and returns its interface.
 */
package kiv.communication

case class AddEliminationRulesCommand(names: List[String], varelim:Boolean) extends Command with CosiCommand{
      def apply(kiv: KIVInterface): KIVInterface = kiv.AddEliminationRules(names, varelim)
}
