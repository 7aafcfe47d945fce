/*
 * Parameterless command whose apply only calls KIVInterface.viewForwardRules.
 */
package kiv.communication

case class viewForwardRulesCommand() extends Command with CosiCommand with SubproofCommand {
    def apply(kiv: KIVInterface) = kiv.viewForwardRules()
}
