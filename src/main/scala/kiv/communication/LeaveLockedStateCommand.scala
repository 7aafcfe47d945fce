/*
 * Forwards its unit names (empty by default, or one wrapped by the auxiliary constructor) to
 * LeaveLockedState.
 */
package kiv.communication

import kiv.project.Unitname


case class LeaveLockedStateCommand(unitnames: List[Unitname] = List()) extends Command with CosiCommand {
  def this(unitname: Unitname) = this(List(unitname))
  def apply(kiv: KIVInterface) = kiv.LeaveLockedState(unitnames)
}
