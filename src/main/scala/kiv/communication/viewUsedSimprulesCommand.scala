/*
 * Command whose apply calls viewUsedSimprules on the given interface and returns the result.
 */
package kiv.communication

case class viewUsedSimprulesCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewUsedSimprules()
}
