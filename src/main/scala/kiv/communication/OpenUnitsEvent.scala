package kiv.communication

import kiv.project.Unitname

/**
  * Tell the GUI which units are open
  */
case class OpenUnitsEvent(units: List[Unitname]) extends Event {
  /**
   * The whole list is handed over unchanged, including an empty one.
   */
  override def apply(GUI: GUIinterface) { GUI setOpenUnits units }
}
