/*
 * Stateless command, also typed as SubproofCommand, that forwards to viewSMTTheorems on the
 * interface.
 */
package kiv.communication

case class ViewSMTTheoremsCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.viewSMTTheorems()
}
