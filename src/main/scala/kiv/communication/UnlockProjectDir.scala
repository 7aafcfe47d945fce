/*
 * Command object that runs the interface's unlockProjectDir and returns the resulting interface.
 */
package kiv.communication

case class UnlockProjectDir() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.unlockProjectDir()
}
