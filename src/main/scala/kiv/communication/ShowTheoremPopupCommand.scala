/*
 * Passes its lemname string unchanged to ShowTheoremPopup on the interface; it also mixes in
 * SubproofCommand.
 */
package kiv.communication

case class ShowTheoremPopupCommand(lemname: String) extends Command with CosiCommand with SubproofCommand {

  def apply(kiv: KIVInterface) = kiv.ShowTheoremPopup(lemname)

}
