/*
 * Command object that, when applied to a KIVInterface, forwards to its LatexTheorems method.
 */
package kiv.communication

case class LatexTheoremsCommand() extends CosiCommand { def apply(kiv:KIVInterface) = kiv.LatexTheorems() }
