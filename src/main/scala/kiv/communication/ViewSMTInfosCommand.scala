/*
 * A parameterless command, also a SubproofCommand, that returns kiv.viewSMTInfos()'s resulting
 * interface.
 */
package kiv.communication

case class ViewSMTInfosCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewSMTInfos()
}
