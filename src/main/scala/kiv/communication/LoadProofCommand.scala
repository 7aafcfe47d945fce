/*
 * Forwards an optional theorem name to kiv.LoadProof and returns the resulting interface.
 */
package kiv.communication

case class LoadProofCommand(theoremname:Option[String]) extends Command with CosiCommand { 
  /**
   * The no-argument form passes None, and the String form wraps the name in Some.
   */
  def this() = this(None)
  def this(theoremname:String) = this(Some(theoremname))
  def apply(kiv:KIVInterface) : KIVInterface = kiv.LoadProof(theoremname)
}
