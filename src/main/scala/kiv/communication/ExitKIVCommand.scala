/*
 * Has two apply overloads, so the same exit request works on both interface types, each calling
 * that interface's ExitKIV.
 */
package kiv.communication

/*TOPLEVEL*/
case class ExitKIVCommand() extends Command with CosiCommand with ToplevelCommand{
    override def apply(kiv : KIVInterface) : KIVInterface = kiv.ExitKIV()
  def apply(kiv : KIVToplevelInterface) : KIVToplevelInterface = kiv.ExitKIV()
}
