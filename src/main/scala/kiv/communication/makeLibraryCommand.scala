/*
 * Command object that runs the interface's makeLibrary and hands back the interface it returns.
 */
package kiv.communication

case class makeLibraryCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv.makeLibrary()
  }
}
