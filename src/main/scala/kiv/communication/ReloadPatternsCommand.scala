/*
 * Parameterless command, also a SubproofCommand, returning the result of kiv.ReloadPatterns().
 */
package kiv.communication


case class ReloadPatternsCommand() extends Command with CosiCommand with  SubproofCommand{
    def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadPatterns()
}
