/*
 * Stateless command whose apply delegates to PrintSimplifierrules on the given KIVInterface.
 */
package kiv.communication

case class PrintSimplifierrulesCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) = kiv.PrintSimplifierrules()
}
