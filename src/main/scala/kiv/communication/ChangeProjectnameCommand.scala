/*
 * A stateless command whose apply simply delegates to changeProjectname on the supplied interface.
 */
package kiv.communication

case class ChangeProjectnameCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.changeProjectname()
}
