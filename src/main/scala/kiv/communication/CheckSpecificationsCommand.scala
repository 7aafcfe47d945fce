/*
 * A stateless command whose apply delegates to checkSpecifications and returns its result.
 */
package kiv.communication

case class CheckSpecificationsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.checkSpecifications()
}
