/*
 * Applying hands the optional string list unchanged to kiv.NewReplaySomeProofs and returns its
 * result.
 */
package kiv.communication

case class NewReplaySomeProofsCommand(arg: Option[List[String]]) extends Command with CosiCommand{

  def this() = this(None)

  def apply(kiv: KIVInterface): KIVInterface = kiv.NewReplaySomeProofs(arg)
}
