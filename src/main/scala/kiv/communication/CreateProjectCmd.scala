/*
 * Toplevel command whose apply returns whatever kiv.CreateProject() gives back.
 */
package kiv.communication

case class CreateProjectCmd() extends Command with ToplevelCommand {
  def apply(kiv : KIVToplevelInterface) : KIVToplevelInterface = kiv.CreateProject()
}
