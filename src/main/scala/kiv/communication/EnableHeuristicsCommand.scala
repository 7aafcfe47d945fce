/*
 * Command, also a SubproofCommand, that passes its enable flag to KIVInterface.EnableHeuristics.
 */
package kiv.communication

/* Heuristics and search algorithm */
case class EnableHeuristicsCommand(enable: Boolean) extends CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.EnableHeuristics(enable)
}
