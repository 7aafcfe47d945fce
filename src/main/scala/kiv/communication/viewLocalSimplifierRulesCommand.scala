/*
 * Parameterless command whose apply only calls KIVInterface.viewLocalSimplifierRules.
 */
package kiv.communication

case class viewLocalSimplifierRulesCommand() extends Command with CosiCommand with SubproofCommand {
    def apply(kiv: KIVInterface) = kiv.viewLocalSimplifierRules()
}
