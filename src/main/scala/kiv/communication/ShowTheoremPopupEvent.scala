/*
 * Event carrying a sequents file path and eight flags, passed unchanged to the GUI's theorem
 * popup.
 */
package kiv.communication

import java.nio.file._

case class ShowTheoremPopupEvent(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean, weaksimp: Boolean, forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean) extends Event {
  override def apply(GUI: GUIinterface): Unit =
    // All flags are Boolean, so a reordering here would still compile but silently swap options.
    GUI.showTheoremPopup(sequentsPath, provedstate, simp, rewritesimp, weaksimp, forward, cut, elim, tl)
}
