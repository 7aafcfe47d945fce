/*
 * Stateless command, also typed as SubproofCommand, that forwards to viewSpecTheorems on the
 * interface.
 */
package kiv.communication

case class ViewSpecTheoremsCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.viewSpecTheorems()
}
