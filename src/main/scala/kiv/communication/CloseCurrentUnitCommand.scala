/*
 * Applying it closes the current unit through KIVInterface and returns the interface that call
 * yields.
 */
package kiv.communication

case class CloseCurrentUnitCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.CloseCurrentUnit()
}
