/*
 * A data-free command whose apply forwards to KIVInterface.LoadParserAbbrevations, returning its
 * result.
 */
package kiv.communication

case class LoadParserAbbrevationsCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.LoadParserAbbrevations()
}
