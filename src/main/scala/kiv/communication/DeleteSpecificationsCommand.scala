/*
 * Command that forwards its unit names, empty by default, to the interface's DeleteSpecifications
 * and returns the result.
 */
package kiv.communication

import kiv.project._

case class DeleteSpecificationsCommand(unitnames: List[Unitname] = Nil) extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSpecifications(unitnames) }
