/*
 * Applying this command calls KIVInterface.CntexContinueInfo and returns the resulting interface.
 */
package kiv.communication

case class CntexContinueInfoCommand() extends SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.CntexContinueInfo()
}
