/*
 * Command with no arguments whose apply returns the result of kiv.PreviousGoal().
 */
package kiv.communication

case class PreviousGoalCommand() extends Command with CosiCommand with SubproofCommand {def apply(kiv : KIVInterface) = kiv.PreviousGoal()}
