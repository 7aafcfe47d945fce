/*
 * A data-free command whose apply forwards to KIVInterface.ViewParserAbbreviations, returning its
 * result.
 */
package kiv.communication

case class ViewParserAbbreviationsCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.ViewParserAbbreviations()
}
