/*
 * Applying this command passes the name and optional heu_names to the interface's ReplayProof.
 */
package kiv.communication

case class ReplayProofCommand(name:String, heu_names: Option[List[String]]) extends Command with CosiCommand {
  /**
   * With only a name, heu_names is None.
   */
  def this(name: String) = this(name, None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReplayProof(name, heu_names)
}
