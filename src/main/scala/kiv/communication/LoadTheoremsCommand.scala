/*
 * Parameterless command whose apply returns the interface produced by kiv.LoadTheorems().
 */
package kiv.communication


case class LoadTheoremsCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.LoadTheorems()
}
