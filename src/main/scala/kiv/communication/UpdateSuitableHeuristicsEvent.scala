/*
 * Event whose apply hands the suitable heuristic pairs and own-choice names to the GUI unchanged.
 */
package kiv.communication

case class UpdateSuitableHeuristicsEvent(heus : List[(String, List[String])], heus_own_choice:List[String]) extends Event{
  override def apply(GUI : GUIinterface) = GUI.updateSuitableHeuristics(heus, heus_own_choice)
}
