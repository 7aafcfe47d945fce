/*
 * Command object that, when applied to a KIVInterface, forwards to its LatexSpecification method.
 */
package kiv.communication

case class LatexSpecificationCommand() extends CosiCommand { def apply(kiv:KIVInterface) = kiv.LatexSpecification() }
