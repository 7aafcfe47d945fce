/*
 * Passes its optional name to viewProofinfo; the auxiliary constructors take no name or a plain
 * string.
 */
package kiv.communication

case class viewProofinfoCommand(name : Option[String]) extends Command with CosiCommand with SubproofCommand {
  def this() = this(None)
  def this(name : String) = this(Some(name))

  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewProofinfo(name)
}
