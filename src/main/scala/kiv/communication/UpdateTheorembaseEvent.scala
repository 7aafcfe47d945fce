/*
 * Event that, when applied, sends a unit name and its lemma info list to
 * GUIinterface.updateTheorembase.
 */
package kiv.communication

import kiv.lemmabase.Lemmainfo0
import kiv.project.Unitname

case class UpdateTheorembaseEvent(unit: Unitname, lemmas: List[Lemmainfo0]) extends Event {
  override def apply(GUI: GUIinterface) {
    GUI.updateTheorembase(unit, lemmas)
  }
}
