/*
 * Parameterless command whose apply returns the interface produced by kiv.LoadNewTheorems().
 */
package kiv.communication


case class LoadNewTheoremsCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.LoadNewTheorems()
}
