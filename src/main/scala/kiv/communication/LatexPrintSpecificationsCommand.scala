/*
 * A stateless command whose apply forwards to latexPrintSpecifications and returns its result.
 */
package kiv.communication

case class LatexPrintSpecificationsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.latexPrintSpecifications()
}
