/*
 * A parameterless command, also a SubproofCommand, that returns kiv.viewSpecInfos()'s resulting
 * interface.
 */
package kiv.communication

case class ViewSpecInfosCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewSpecInfos()
}
