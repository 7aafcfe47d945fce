package kiv.expr

import kiv.expr.FreeVars.free_exprlist
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.el2xl
import kiv.util.Primitive._

/* Test functions yielding a Boolean value */

trait TestsFctSeq {
  this: Seq =>

  /* is_pl_seq: Seq -> Bool
     is_pl_seq(seq) == (seq is a propositional logic sequent) */

  def is_pl_seq: Boolean = ant.forall(_.plfmap) && suc.forall(_.plfmap)

  /* indlem_content_fma : Expr -> (ExprList * Expr * Xov * XovList) option
     indlem_content_fma(fma) = the components of fma, if fma is of the right form
     for an induction lemma. */

  def indlem_content_fma(phi: Expr): Option[(List[Expr], Expr, Xov, List[Xov])] =
    if (phi.impp) {
      // Accepted shape: a propositional premise implying a variable applied to arguments that all
      // pass statxovp.
      if (phi.fma1.plfmap && phi.fma2.app && phi.fma2.fct.xovp && phi.fma2.termlist.forall(_.statxovp)
        && !phi.fma1.free.contains(phi.fma2.fct))
        Some((ant, phi.fma1, phi.fma2.fct.asInstanceOf[Xov], el2xl(phi.fma2.termlist)))
      else None
    } else if (phi.app && phi.fct.xovp && phi.termlist.forall(_.statxovp))
      // Without an implication the premise is taken as true.
      Some((ant, GlobalSig.true_op, phi.fct.asInstanceOf[Xov], el2xl(phi.termlist)))
    else None

  /* indlem_content : Seq -> (ExprList * Expr * Xov * XovList) option
     indlem_content seq == the components of seq, if seq is of the right form
     for an induction lemma. */

  lazy val indlem_content: Option[(List[Expr], Expr, Xov, List[Xov])] =
    // Only a single succedent formula qualifies, and every free variable of the antecedent must
    // also be free in it.
    if (suc.length == 1 && subsetp_eq[Xov](free_exprlist(ant), suc.head.free))
      indlem_content_fma(suc.head)
    else None

}
