/*
 * Applying it calls CloseThisUnit on the given KIVInterface and returns that call's result.
 */
package kiv.communication

case class CloseThisUnitCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.CloseThisUnit()
}
