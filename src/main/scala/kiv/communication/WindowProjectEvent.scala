/*
 * When applied, hands a project name and its development graph over unit names to the GUI's
 * project window.
 */
package kiv.communication

import kiv.project.Unitname

case class WindowProjectEvent(projectname: String, projectDevgraph: GraphListenable[Unitname]) extends Event {
   override def apply(GUI: GUIinterface) { GUI windowProject (projectname, projectDevgraph) }
}
