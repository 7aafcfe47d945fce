/*
 * Command whose apply passes a specification name and theorem name to
 * KIVInterface.ViewSpecTheorem.
 */
package kiv.communication

case class ViewSpecTheoremCommand(specname: String, name: String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.ViewSpecTheorem(specname, name)
}
