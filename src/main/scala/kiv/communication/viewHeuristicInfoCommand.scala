/*
 * Command whose apply calls viewHeuristicInfo on the given interface and returns the result.
 */
package kiv.communication

case class viewHeuristicInfoCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv: KIVInterface): KIVInterface = kiv.viewHeuristicInfo()
}
