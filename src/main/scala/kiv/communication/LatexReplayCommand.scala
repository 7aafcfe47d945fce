/*
 * A data-free command whose apply forwards to KIVInterface.LatexReplay, returning its result.
 */
package kiv.communication

case class LatexReplayCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.LatexReplay()
}
