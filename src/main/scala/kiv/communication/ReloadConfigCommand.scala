/*
 * Parameterless command, also a SubproofCommand, returning the result of kiv.ReloadConfig().
 */
package kiv.communication


case class ReloadConfigCommand() extends Command with CosiCommand with  SubproofCommand{
    def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadConfig()
}
