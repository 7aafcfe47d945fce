/*
 * Stateless command whose apply delegates to MergeExternBase on the given KIVInterface.
 */
package kiv.communication

case class MergeExternBaseCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.MergeExternBase()
}
