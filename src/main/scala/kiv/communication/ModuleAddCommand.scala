/*
 * Command object that runs the interface's moduleAdd and returns the resulting interface unchanged
 * by anything else.
 */
package kiv.communication

case class ModuleAddCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv.moduleAdd()
  }
}
