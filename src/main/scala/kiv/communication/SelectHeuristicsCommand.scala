/*
 * Command, also a SubproofCommand, that passes its optional heunames pair unchanged to
 * KIVInterface.SelectHeuristics.
 */
package kiv.communication

case class SelectHeuristicsCommand(heunames: Option[(Option[Boolean], List[String])]) extends CosiCommand
                                                                                         with SubproofCommand {
  /**
   * The no-argument constructor sets heunames to None.
   */
  def this() = this(None)
  def apply(kiv: KIVInterface) = kiv.SelectHeuristics(heunames)
}
