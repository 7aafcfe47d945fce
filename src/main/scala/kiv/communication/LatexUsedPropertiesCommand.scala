/*
 * Command object that, when applied to a KIVInterface, forwards to its LatexUsedProperties method.
 */
package kiv.communication

case class LatexUsedPropertiesCommand() extends CosiCommand { def apply(kiv:KIVInterface) = kiv.LatexUsedProperties() }
