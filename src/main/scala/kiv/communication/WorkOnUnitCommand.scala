/*
 * Command holding an optional unit name, which apply forwards unchanged to WorkOnUnit on the
 * interface.
 */
package kiv.communication

import kiv.project.Unitname

case class WorkOnUnitCommand(unitname: Option[Unitname]) extends Command with CosiCommand {
  /**
   * The extra constructors let callers pass no name, which becomes None, or a bare Unitname, which
   * is wrapped in Some.
   */
  def this() = this(None)
  def this(unitname: Unitname) = this(Some(unitname))

  def apply(kiv: KIVInterface) = kiv WorkOnUnit unitname
}
