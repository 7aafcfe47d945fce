/*
 * A data-free command whose apply forwards to KIVInterface.ViewSysinfo, returning its result.
 */
package kiv.communication

case class ViewSysinfoCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.ViewSysinfo()
}
