/*
 * Applying this command passes its id and keep flag to the interface's KeepTree and returns the
 * resulting interface.
 */
package kiv.communication

case class KeepTreeCommand(id: Int, keep: Boolean) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.KeepTree(id, keep)
}
