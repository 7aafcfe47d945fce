/*
 * Rule argument pairing a formula position with quantifier input, printed through the print
 * environment's exrarg handler.
 */
package kiv.rule

import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Exrarg(override val exrpos: Fmapos, override val exrquant: Quantinput) extends Rulearg {
override def exrargp: Boolean = true
override def prep(container: Any,pos: Int,pe:Prepenv) : Prepobj = pe.prep_exrarg(container,pos,this)
}
