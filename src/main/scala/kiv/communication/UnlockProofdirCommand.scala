package kiv.communication


/**
 * Unlike LoadUnitCommand, this mixes in only CosiCommand, not SubproofCommand.
 */
case class UnlockProofdirCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.UnlockProofdir()
}
