/*
 * Argumentless command, also mixing in SubproofCommand, whose apply forwards to EditPatterns and
 * returns its interface.
 */
package kiv.communication

case class EditPatternsCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.EditPatterns()
}
