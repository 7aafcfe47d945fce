package kiv.communication

import kiv.spec.Theorem

//Commands that modify spec state
case class ChangeLemmasCommand(thmlist : List[Theorem]) extends CosiCommand {
  /**
   * The whole theorem list is passed in one call, in the given order.
   */
  def apply(kiv: KIVInterface) = kiv.ChangeLemmas(thmlist)
}
