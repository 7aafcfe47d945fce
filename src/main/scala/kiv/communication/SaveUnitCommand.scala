/*
 * Command object that runs the interface's SaveUnit and returns the interface that call yields.
 */
package kiv.communication

case class SaveUnitCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface =
    kiv.SaveUnit()
}
