/*
 * A parameterless command whose apply returns the interface produced by kiv.viewSpecifications().
 */
package kiv.communication

case class ViewSpecificationsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewSpecifications()
}
