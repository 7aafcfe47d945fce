package kiv.communication

//name of the theorem is passed, if any
case class ViewDependencyGraphCommand(theoremname : Option[String]) extends Command with CosiCommand with SubproofCommand {
  def this() = this(None)
  /**
   * A null argument becomes Some(null), not None.
   */
  def this(theoremname : String) = this(Some(theoremname))
  def apply(kiv: KIVInterface) = kiv.viewDependencyGraph(theoremname)
}
