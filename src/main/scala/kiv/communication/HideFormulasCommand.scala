/*
 * A data-free command whose apply forwards to KIVInterface.HideFormulas, returning its result.
 */
package kiv.communication

case class HideFormulasCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.HideFormulas()
}
