/*
 * Command object whose apply forwards directly to latexPrintShortLemmaInfos on the given
 * KIVInterface.
 */
package kiv.communication

case class LatexPrintShortLemmaInfosCommand()  extends CosiCommand { def apply(kiv:KIVInterface) = kiv.latexPrintShortLemmaInfos() }
