/*
 * Command whose apply calls viewProvedstateInfo on the given interface and returns the result.
 */
package kiv.communication

case class viewProvedstateInfoCommand() extends Command with CosiCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewProvedstateInfo()
}
