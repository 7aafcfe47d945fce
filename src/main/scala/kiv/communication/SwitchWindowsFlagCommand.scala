package kiv.communication

//Commands that modify flag state

case class SwitchWindowsFlagCommand() extends CosiCommand {
  /**
   * Takes no arguments; which flag changes is decided by KIVInterface.
   */
  def apply(kiv: KIVInterface) = kiv.SwitchWindowsFlag()
}
