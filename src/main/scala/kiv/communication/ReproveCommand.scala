/*
 * Forwards an optional theorem name to kiv.Reprove and returns the resulting interface.
 */
package kiv.communication

case class ReproveCommand(theoremname:Option[String]) extends Command with CosiCommand { 
  /**
   * The empty constructor passes None, and the String constructor wraps its argument in Some.
   */
  def this() = this(None)
  def this(theoremname:String) = this(Some(theoremname))
  def apply(kiv:KIVInterface) : KIVInterface = kiv.Reprove(theoremname)
}
