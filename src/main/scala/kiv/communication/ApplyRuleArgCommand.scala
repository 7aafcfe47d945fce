/*
 * Carries a rule-application parameter and, when applied, passes it unchanged to
 * KIVInterface.ApplyRuleArg.
 */
package kiv.communication

import kiv.command.Applyrulecmdparam

      case class ApplyRuleArgCommand(param : Applyrulecmdparam) extends Command with CosiCommand{
        override def apply(kiv : KIVInterface) = kiv.ApplyRuleArg(param)
      }
