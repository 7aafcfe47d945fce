package kiv.communication

/**
  * Sets selected labels in heuristic view.
  * @param label Label of the new seq rule.
  * @param heuristics The labels of all heuristics.
  * @param selected The labels of the selected heuristics.
  */
case class WriteHeuristicEvent(label: String, heuristics: List[String], selected: List[String]) extends Event {
  /**
   * Forwards all three lists unchanged, so the event only carries data and decides nothing itself.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.writeHeuristic(label, heuristics, selected)
}
