/*
 * Command object that runs the interface's unmakeLibrary and hands back the interface it returns.
 */
package kiv.communication

case class unmakeLibraryCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv.unmakeLibrary()
  }
}
