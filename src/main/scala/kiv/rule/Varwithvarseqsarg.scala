/*
 * Rule argument holding one variable plus a list of variable and sequent pairs.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.proof.Seq

case class Varwithvarseqsarg(override val varwithvarseqsvar: Xov, override val varwithvarseqsvarseqs: List[Tuple2[Xov,Seq]]) extends Rulearg {
override def varwithvarseqsargp: Boolean = true
/**
 * Printing passes the container, position and this argument to the print environment's handler.
 */
override def prep(container: Any,pos: Int,pe:Prepenv) : Prepobj = pe.prep_varwithvarseqsarg(container,pos,this)
}
