/*
 * Event whose apply forwards its active flag and heuristic description to the GUI.
 */
package kiv.communication

case class ChangeHeuristicsEvent(active : Boolean, heuristicDescription : String) extends Event{
  override def apply(GUI : GUIinterface) = GUI.changeHeuristics(active, heuristicDescription)
}
