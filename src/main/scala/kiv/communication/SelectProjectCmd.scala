/*
 * Toplevel command whose apply returns the interface from kiv.SelectProject().
 */
package kiv.communication

case class SelectProjectCmd() extends Command with ToplevelCommand {
  def apply(kiv : KIVToplevelInterface) : KIVToplevelInterface = kiv.SelectProject()
}
