/*
 * Carries a Devinfo value; applying it passes it to the GUI's updateDevinfo.
 */
package kiv.communication

import kiv.kivstate.Devinfo

case class UpdateDevinfoEvent(state: Devinfo) extends Event {
  override def apply(GUI: GUIinterface) = GUI.updateDevinfo(state)
}
