/*
 * Command object that runs the interface's moduleCreate and hands back the interface it returns.
 */
package kiv.communication

case class ModuleCreateCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv.moduleCreate()
  }
}
