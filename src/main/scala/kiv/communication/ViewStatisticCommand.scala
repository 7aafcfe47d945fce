/*
 * A parameterless command, also a SubproofCommand, that returns kiv.viewStatistic()'s resulting
 * interface.
 */
package kiv.communication

case class ViewStatisticCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewStatistic()
}
