/*
 * Command with no arguments whose apply returns the result of kiv.SwitchGoalMenu().
 */
package kiv.communication

case class SwitchGoalMenuCommand() extends Command with CosiCommand with SubproofCommand {def apply(kiv : KIVInterface) = kiv.SwitchGoalMenu()}
