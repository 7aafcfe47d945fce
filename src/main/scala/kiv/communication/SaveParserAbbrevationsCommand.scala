/*
 * A data-free command whose apply forwards to KIVInterface.SaveParserAbbrevations, returning its
 * result.
 */
package kiv.communication

case class SaveParserAbbrevationsCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.SaveParserAbbrevations()
}
