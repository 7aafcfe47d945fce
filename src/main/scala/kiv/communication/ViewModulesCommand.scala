/*
 * A parameterless command whose apply returns the interface produced by kiv.viewModules().
 */
package kiv.communication

case class ViewModulesCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewModules()
}
