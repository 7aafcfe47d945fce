/*
 * A stateless command whose apply delegates to Save on the supplied interface.
 */
package kiv.communication

case class SaveProjectCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.Save()
}
