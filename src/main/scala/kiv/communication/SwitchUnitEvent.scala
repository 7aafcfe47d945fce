/*
 * Carries the state the GUI needs when switching to a development unit, such as its spec text,
 * signature entries and dependencies.
 */
package kiv.communication

import java.io.File
import kiv.project.{Devunit, Unitname}


case class SwitchUnitEvent(unit: Devunit,
                        hasProof: Boolean,
                        directory: File,
                        specText: String,
                        sigentry: List[SigData],
                        used: List[Unitname],
                        users: List[Unitname]
                       ) extends Event {
  /**
   * Applying the event only forwards every field, in declaration order, to GUIinterface.switchUnit
   * and returns nothing.
   */
  override def apply(GUI: GUIinterface) {
    GUI.switchUnit(unit, hasProof, directory, specText, sigentry, used, users)
  }
}
