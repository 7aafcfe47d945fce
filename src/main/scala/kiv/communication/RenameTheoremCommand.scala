/*
 * Carries two names and, when applied, passes them to renameTheorem in order: oldName first, then
 * newName.
 */
package kiv.communication

case class RenameTheoremCommand(oldName: String, newName: String) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.renameTheorem(oldName, newName)
}
