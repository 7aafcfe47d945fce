/*
 * Command that, when applied, calls OverwriteSequentsFile on the interface and returns the
 * interface that call yields.
 */
package kiv.communication

case class OverwriteSequentsFileCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.OverwriteSequentsFile()
}
