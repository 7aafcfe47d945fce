package kiv.communication

import kiv.project.Unitname

/**
 * Copies a specification.
 *
 * @param unitname optional name of the unit; None if not given
 **/
case class CopySpecificationCommand(unitname: Option[Unitname]) extends Command with CosiCommand {
  /**
   * Auxiliary constructors let callers omit the name or pass it bare, wrapping it as an Option.
   */
  def this() = this(None)
  def this(unitname: Unitname) = this(Some(unitname))
  def apply(kiv: KIVInterface) = kiv.CopySpecification(unitname)
}
