/*
 * Passes its lemname string unchanged to ShowNewTheoremPopup on the interface; it is not a
 * SubproofCommand.
 */
package kiv.communication

case class ShowNewTheoremPopupCommand(lemname: String) extends Command with CosiCommand {

  def apply(kiv: KIVInterface) = kiv.ShowNewTheoremPopup(lemname)

}
