package kiv.communication

//Sicht auf ein paar grundlegende Sachen:

case class ViewTheorembaseCommand() extends Command with CosiCommand with SubproofCommand {
    /**
     * Carries no fields, so every instance is equal and behaves alike.
     */
    def apply(kiv: KIVInterface) = kiv.viewTheorembase()
}
