/*
 * Command passing an optional list of names to DeleteTheorems; the no-argument constructor passes
 * None.
 */
package kiv.communication

case class DeleteTheoremsCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteTheorems(names)
}
