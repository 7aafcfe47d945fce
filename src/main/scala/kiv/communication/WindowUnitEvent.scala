/*
 * Event handing a project name and its development graph of unit names to the GUI's unit window.
 */
package kiv.communication

import kiv.project.Unitname

case class WindowUnitEvent(projectname: String, projectDevgraph: GraphListenable[Unitname]) extends Event {
  override def apply(GUI: GUIinterface): Unit =
    GUI.windowUnit(projectname, projectDevgraph)
}
