/*
 * Carries no data; applying it calls the interface's ExitVerify and returns the interface that
 * call yields.
 */
package kiv.communication

case class ExitVerifyCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv : KIVInterface) : KIVInterface = kiv.ExitVerify()
}
