/*
 * Command object that runs the interface's CloseUnits and returns the interface that call yields.
 */
package kiv.communication

case class CloseUnitsCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface =
    kiv.CloseUnits()
}
