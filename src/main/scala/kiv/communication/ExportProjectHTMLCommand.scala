/*
 * Four flags choose what the project HTML export includes; applying forwards them to the
 * KIVInterface in the same order.
 */
package kiv.communication

case class ExportProjectHTMLCommand(includeTheoremBases: Boolean, includeSymbols: Boolean,
                                    includeStatistics: Boolean, includeProofs: Boolean)
  extends Command
  with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.ExportProjectHTML(includeTheoremBases, includeSymbols,
                                                       includeStatistics, includeProofs)
}
