/*
 * Parameterless command whose apply returns the KIVInterface produced by calling DeleteModule.
 */
package kiv.communication

case class DeleteModuleCommand() extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteModule() }
