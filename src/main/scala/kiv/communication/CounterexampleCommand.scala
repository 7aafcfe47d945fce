/*
 * Asks for a counterexample by passing its optional argument straight to the interface.
 */
package kiv.communication

import kiv.expr.Expr

case class CounterexampleCommand(arg : Option[(List[Expr],Boolean,Boolean)]) extends Command with CosiCommand with SubproofCommand {

  /**
   * The no-argument form sends None.
   */
  def this() = this(None)

  def apply(kiv : KIVInterface) : KIVInterface = {
    kiv.Counterexample(arg)
  }
}
