/*
 * Carries no data; applying it calls the interface's InitVerify and returns the interface that
 * call yields.
 */
package kiv.communication

case class InitVerifyCommand() extends Command with CosiCommand with SubproofCommand{
  override def apply(kiv : KIVInterface) : KIVInterface = kiv.InitVerify()
}
