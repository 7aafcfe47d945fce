/*
 * Parameterless command whose apply returns the KIVInterface produced by calling
 * ReloadSpecification.
 */
package kiv.communication

case class ReloadSpecificationCommand() extends Command with CosiCommand { override def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadSpecification() }
