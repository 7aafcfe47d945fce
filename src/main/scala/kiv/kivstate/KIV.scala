/*
 * Immutable top-level state; selecting or creating a project returns a fresh state whose project
 * list comes from the matching Cosi call.
 */
package kiv.kivstate

import kiv.communication.KIVToplevelInterface
import kiv.fileio.Project
import kiv.util.Exiterror

case class TopDevinfo(projectsfile: String, projects: List[Project]) extends KIVToplevelInterface {
  def SelectProject(): KIVToplevelInterface =
    TopDevinfo(projectsfile, Cosi.kiv_select_ask(projectsfile, projects))
  def CreateProject(): KIVToplevelInterface =
    TopDevinfo(projectsfile, Cosi.kiv_create_project_ask(projectsfile, projects))

  /**
   * Exit never returns: it throws Exiterror, which is why the result type is Nothing.
   */
  override def ExitKIV(): Nothing = throw Exiterror

}
