/*
 * Event naming a project, specification and lemma, passed to the GUI's strategy window.
 */
package kiv.communication

case class WindowStrategyEvent(projectname: String, specname: String, lemmaname: String) extends Event {
  override def apply(GUI: GUIinterface): Unit =
    GUI.windowStrategy(projectname, specname, lemmaname)
}
