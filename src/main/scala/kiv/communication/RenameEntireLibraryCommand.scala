/*
 * Parameterless command whose apply passes the interface to renameEntireLibrary and returns
 * whatever interface that call yields.
 */
package kiv.communication

case class RenameEntireLibraryCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameEntireLibrary()

}
