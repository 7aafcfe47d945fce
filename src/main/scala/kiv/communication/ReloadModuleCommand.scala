/*
 * Parameterless command whose apply returns the KIVInterface produced by calling ReloadModule.
 */
package kiv.communication

case class ReloadModuleCommand() extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadModule() }
