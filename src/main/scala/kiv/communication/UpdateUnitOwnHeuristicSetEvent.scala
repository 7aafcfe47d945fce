/*
 * Event whose apply passes its list of heuristic names to the GUI's own-set update.
 */
package kiv.communication

case class UpdateUnitOwnHeuristicSetEvent(heunames : List[String]) extends Event{
  override def apply(GUI : GUIinterface) = GUI.updateUnitOwnHeuristicSet(heunames)
}
