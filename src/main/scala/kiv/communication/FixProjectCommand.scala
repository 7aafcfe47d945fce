/*
 * Cosi command whose apply delegates to FixProject on the given interface.
 */
package kiv.communication

case class FixProjectCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) : KIVInterface = kiv.FixProject()
}
