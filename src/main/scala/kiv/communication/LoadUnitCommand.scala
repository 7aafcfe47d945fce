/*
 * Parameterless command, also a SubproofCommand, returning the result of kiv.LoadUnit().
 */
package kiv.communication


case class LoadUnitCommand() extends Command with CosiCommand with  SubproofCommand{
    def apply(kiv: KIVInterface): KIVInterface = kiv.LoadUnit()
}
