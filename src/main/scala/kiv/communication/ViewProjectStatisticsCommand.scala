/*
 * A parameterless command whose apply returns the interface produced by
 * kiv.viewProjectStatistics().
 */
package kiv.communication

case class ViewProjectStatisticsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewProjectStatistics()
}
