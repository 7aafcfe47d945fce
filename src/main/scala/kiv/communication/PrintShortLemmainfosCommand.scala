package kiv.communication

/**
 * Prints a short overview over all lemmas.
 */
case class PrintShortLemmainfosCommand() extends Command with CosiCommand {
    /**
     * Callers must continue with the returned interface, not the one passed in.
     */
    def apply(kiv: KIVInterface): KIVInterface = kiv.PrintShortLemmainfos();
}
