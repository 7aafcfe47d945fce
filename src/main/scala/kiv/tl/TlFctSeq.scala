/*
 * Checks over a sequent's antecedent and succedent formulas: whether any formula is a temporal
 * program or dynamic, and whether all are unprimed pl or DL formulas. It also gives the union of
 * their unprimed variables.
 */
package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.proof.Seq
import kiv.util.Primitive.{detunion_eq, detunionmap_eq}

trait TlFctSeq {
	this: Seq =>

def tl_progp : Boolean = ant.exists(_.tlprogfmap) || suc.exists(_.tlprogfmap)
def tl_dynp_seq : Boolean = ( ant.exists(_.tl_dynp) || suc.exists(_.tl_dynp))
def variables_unprimed_seq : List[Xov] = detunion_eq(detunionmap_eq((_ : Expr).unprimedvars,ant), detunionmap_eq((_ : Expr).unprimedvars,suc))
def unprimedplseqp : Boolean = ant.forall(_.unprimedplfmap) && suc.forall(_.unprimedplfmap)
def dlseqp : Boolean = ant.forall(_.DLexprp) && suc.forall(_.DLexprp)

}
