/*
 * Command holding unit names, none by default, whose apply asks the KIVInterface to enter the
 * locked state for them; the extra constructor wraps one unit in a one-element list.
 */
package kiv.communication

import kiv.project.Unitname

//Enterlock,leaveproof -- state rule commands.
case class EnterLockedStateCommand(unitnames : List[Unitname] = List()) extends Command with CosiCommand {
  def this(unitname : Unitname) = this(List(unitname))

  def apply(kiv : KIVInterface) = kiv.EnterLockedState(unitnames)
}
