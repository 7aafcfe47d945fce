/*
 * Holds lemname and three flags, which are passed unchanged and in order to BeginProofExt when
 * applied.
 */
package kiv.communication

case class BeginProofExtCommand(lemname : String, loadp : Boolean, discardoldp : Boolean, heuristicsoffp : Boolean) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.BeginProofExt(lemname, loadp, discardoldp, heuristicsoffp)
}
