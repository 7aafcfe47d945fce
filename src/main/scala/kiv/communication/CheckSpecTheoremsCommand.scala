/*
 * A stateless command whose apply forwards to the interface's CheckSpecTheorems call.
 */
package kiv.communication

case class CheckSpecTheoremsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.CheckSpecTheorems()
}
