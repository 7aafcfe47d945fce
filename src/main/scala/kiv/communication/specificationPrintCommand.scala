package kiv.communication

import kiv.project.Unitname

/**
 * Holds only the unit name and adds no state of its own; the result is exactly what
 * specificationPrint returns.
 */
case class specificationPrintCommand(uname : Unitname) extends Command with CosiCommand {
  /**
   * Executes the desired functionality. The initial common data must be passed in. It returns the common data that
   * is the result of the executed functionality.
   * @param kiv The common data before executing the command.
   * @return    The common data as it should be after the command has been executed.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv.specificationPrint(uname)
}
