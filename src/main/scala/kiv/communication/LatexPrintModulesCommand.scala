/*
 * Command object that, when applied to a KIVInterface, forwards to its latexPrintModules method.
 */
package kiv.communication

case class LatexPrintModulesCommand() extends CosiCommand { def apply(kiv: KIVInterface) = kiv.latexPrintModules() }
