/*
 * Parameterless command whose apply only calls KIVInterface.viewSimplifierRules.
 */
package kiv.communication

case class viewSimplifierRulesCommand() extends Command with CosiCommand with SubproofCommand {
    def apply(kiv: KIVInterface) = kiv.viewSimplifierRules()
}
