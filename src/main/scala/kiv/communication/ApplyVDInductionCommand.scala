/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.ApplyVDInduction, returning
 * whatever it yields.
 */
package kiv.communication

case class ApplyVDInductionCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ApplyVDInduction(id)
}
