/*
 * Works on KIVToplevelInterface rather than KIVInterface, producing the next toplevel interface.
 */
package kiv.communication

trait ToplevelCommand extends Command {
  def apply(kiv : KIVToplevelInterface) : KIVToplevelInterface
}
