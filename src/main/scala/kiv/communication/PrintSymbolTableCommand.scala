package kiv.communication

/**
 * Prints the symbol table.
 */
case class PrintSymbolTableCommand() extends Command with CosiCommand {
    /**
     * Callers must continue with the returned interface, not the one passed in.
     */
    def apply(kiv: KIVInterface): KIVInterface = kiv.PrintSymbolTable();
}
