/*
 * Carries a Unitname, yet apply makes no call and returns the given interface unchanged.
 */
package kiv.communication

import kiv.project.Unitname

case class SelectNodeCommand(unitname: Unitname) extends Command with WaitableCommand with CosiCommand {

  override def apply(kiv: KIVInterface): KIVInterface = kiv
}
