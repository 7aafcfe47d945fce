/*
 * Command that, when applied, passes its optional lemma name (None by default) to the interface's
 * AddLabels and returns the resulting interface.
 */
package kiv.communication

case class AddLabelsCommand(optlemname: Option[String] = None) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddLabels(optlemname)
}
