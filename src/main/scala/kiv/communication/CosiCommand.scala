/*
 * Commands of this type produce the next KIVInterface from the current one when applied.
 */
package kiv.communication

trait CosiCommand extends Command {
  def apply(kiv : KIVInterface) : KIVInterface
}
