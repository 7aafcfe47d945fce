/*
 * A stateless command whose apply forwards to checkLibraries and returns its result.
 */
package kiv.communication

case class CheckLibrariesCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.checkLibraries()
}
