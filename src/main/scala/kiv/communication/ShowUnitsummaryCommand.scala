/*
 * Parameterless command, also a SubproofCommand, whose apply delegates to ShowUnitsummary() on the
 * interface.
 */
package kiv.communication

case class ShowUnitsummaryCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.ShowUnitsummary()
}
