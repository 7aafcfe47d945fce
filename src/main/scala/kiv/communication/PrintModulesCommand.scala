/*
 * A command with no arguments; applying it hands back whatever PrintModules returns.
 */
package kiv.communication

/**
 * Prints all modules.
 */
case class PrintModulesCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.PrintModules();
}
