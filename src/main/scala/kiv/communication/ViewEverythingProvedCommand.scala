/*
 * Argument-free command that delegates to viewEverythingProved and, unlike most siblings, is not a
 * SubproofCommand.
 */
package kiv.communication

case class ViewEverythingProvedCommand() extends CosiCommand{
  def apply(kiv : KIVInterface) = kiv.viewEverythingProved()
}
