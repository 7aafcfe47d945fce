/*
 * Carries no data; applying it calls the interface's EndSubproof and returns the interface that
 * call yields.
 */
package kiv.communication

case class EndSubproofCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) : KIVInterface = kiv.EndSubproof()
}
