/*
 * Argument-free command delegating to KIVInterface.OpenGoals; unlike its siblings it also mixes in
 * SubproofCommand.
 */
package kiv.communication

      case class OpenGoalsCommand() extends Command with CosiCommand with SubproofCommand{
        override def apply(kiv : KIVInterface) = kiv.OpenGoals()
      }
