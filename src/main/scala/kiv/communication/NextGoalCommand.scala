/*
 * Command with no arguments whose apply returns the result of kiv.NextGoal().
 */
package kiv.communication

case class NextGoalCommand() extends Command with CosiCommand with SubproofCommand {def apply(kiv : KIVInterface) = kiv.NextGoal()}
