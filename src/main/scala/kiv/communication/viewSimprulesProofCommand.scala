/*
 * Command whose apply calls viewSimprulesProof on the given interface and returns the result.
 */
package kiv.communication

case class viewSimprulesProofCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewSimprulesProof()
}
