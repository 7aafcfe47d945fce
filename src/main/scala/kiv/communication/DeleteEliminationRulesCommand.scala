/*
 * Command carrying rule names and a varelim flag, both passed unchanged to
 * KIVInterface.DeleteEliminationRules on apply.
 */
package kiv.communication

/* Calculus management */

case class DeleteEliminationRulesCommand(names: List[String], varelim: Boolean) extends CosiCommand {
  def apply(kiv: KIVInterface) = kiv.DeleteEliminationRules(names, varelim)
}
