/*
 * A command with no parameters; applying it calls ReproveSome and returns the KIVInterface it
 * yields.
 */
package kiv.communication

case class ReproveSomeCommand() extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.ReproveSome()
}
