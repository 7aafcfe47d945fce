/*
 * Command whose apply calls viewUsedSpecTheorems on the given interface and returns the result.
 */
package kiv.communication

case class viewUsedSpecTheoremsCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewUsedSpecTheorems()
}
