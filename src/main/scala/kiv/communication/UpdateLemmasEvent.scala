/*
 * Bundles a unit's name, directory, development graph and lemma bases, so that applying the event
 * hands them all to GUIinterface.updateLemmas in one call.
 */
package kiv.communication

import java.io.File
import kiv.project.{Devgraph, Unitname}
import kiv.lemmabase.{Lemmabase, Speclemmabase}

case class UpdateLemmasEvent(unitname: Unitname,
                        directory: File,
                        devgraph : Devgraph,
                        base : Lemmabase,
                        specbases : List[Speclemmabase]) extends Event {
  override def apply(GUI: GUIinterface) {
    GUI.updateLemmas(unitname, directory, devgraph, base, specbases)
  }
}
