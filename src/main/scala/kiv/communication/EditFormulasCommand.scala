/*
 * Argumentless command, also mixing in SubproofCommand, whose apply forwards to EditFormulas and
 * returns its interface.
 */
package kiv.communication

case class EditFormulasCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.EditFormulas()
}
