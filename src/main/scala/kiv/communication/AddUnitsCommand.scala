/*
 * A field-free command whose apply forwards directly to the given interface's AddUnits.
 */
package kiv.communication

case class AddUnitsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.AddUnits()
}
