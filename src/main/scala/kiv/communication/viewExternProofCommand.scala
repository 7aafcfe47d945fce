/*
 * Command whose apply calls viewExternProof on the given interface and returns the result.
 */
package kiv.communication

case class viewExternProofCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewExternProof()
}
