package kiv.communication

//Enterlock,leaveproof -- state rule commands.
case class LeaveProvedStateModuleCommand() extends Command with CosiCommand {

  /**
   * Takes no parameters, so every instance is equal; apply just forwards.
   */
  def apply(kiv : KIVInterface) = kiv.LeaveProvedStateModule()
}
