/*
 * Command that passes its dontrecycle flag to ShowCurrentTree; the no-argument constructor uses
 * false.
 */
package kiv.communication

case class ShowCurrentTreeCommand(dontrecycle: Boolean) extends Command with CosiCommand with SubproofCommand {
  def this() = this(false)
  override def apply(kiv : KIVInterface) = kiv.ShowCurrentTree(dontrecycle)
}
