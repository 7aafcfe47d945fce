/*
 * Command that, when applied, calls AnalyzeBranch on the interface and returns the interface that
 * call yields.
 */
package kiv.communication

case class AnalyzeBranchCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AnalyzeBranch()
}
