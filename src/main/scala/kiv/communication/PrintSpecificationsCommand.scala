/*
 * A command with no arguments; applying it hands back whatever PrintSpecifications returns.
 */
package kiv.communication

/**
 * Prints all specifications.
 */
case class PrintSpecificationsCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.PrintSpecifications();
}
