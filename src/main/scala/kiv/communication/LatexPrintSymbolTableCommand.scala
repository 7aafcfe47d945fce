/*
 * Command object whose apply forwards directly to latexPrintSymbolTable on the given KIVInterface.
 */
package kiv.communication

case class LatexPrintSymbolTableCommand()      extends CosiCommand { def apply(kiv:KIVInterface) = kiv.latexPrintSymbolTable()  }
