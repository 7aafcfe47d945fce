/*
 * Command that forwards an optional theorem name to KIVInterface.viewTheorem when applied.
 */
package kiv.communication

case class ViewTheoremCommand(name: Option[String]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewTheorem(name)

  /**
   * The string form wraps the name in Some.
   */
  def this(name: String) = this(Some(name))

  def this() = this(None)
}
