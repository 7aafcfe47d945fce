/*
 * Command whose apply calls AddExternProof on the given interface and returns the result.
 */
package kiv.communication

case class AddExternProofCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.AddExternProof()
}
