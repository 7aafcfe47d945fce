/*
 * A parameterless command whose apply returns the interface produced by kiv.viewTheoremBases().
 */
package kiv.communication

case class ViewTheoremBasesCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewTheoremBases()
}
