package kiv.spec

import kiv.expr._
import kiv.proof._
import kiv.util._

object Wellfounded {

  /* Syntactic test whether ax is an axiom of the form
    x p y <-> phi
    such that p is the given predicate,
    phi is of the form x q y | (x = y & phi')
    with q from wfprds, as for a lexicographic ordering.
    */

  // phi has the form x q y | (x = y & phi'), where phi' again has this form
  // or is a final x q y
  @scala.annotation.tailrec
  def is_lexical_fma(phi : Expr, x : Xov, y : Xov, wfprds : List[Op]) : Boolean = {
    // Disjunction case: the left disjunct's first conjunct must be tx q ty, and the right disjunct
    // must be tx = ty & phi'. The check then recurses on phi'.
    if (phi.disp) {
      val phi1 = phi.fma1.split_conjunction.head
      if (phi1.predp && phi1.fct.instopp && phi1.fct.asInstanceOf[InstOp].inst._2.forall(_.tyovp) &&
        wfprds.contains(phi1.prd.rawop) && phi.fma2.conp) {
        val tx = phi1.termlist(0)
        val ty = phi1.termlist(1)
        // tx may contain only x, and ty must be tx with x replaced by y. For example, f(x) q f(y)
        // | (f(x) = f(y) & g(x) q' g(y)).
        if (tx.vars == List(x) &&
          ty == tx.subst(List(x),List(y),false,false) &&
          Exprfuns.mkeq(tx, ty) == phi.fma2.fma1) is_lexical_fma(phi.fma2.fma2, x, y, wfprds)
        else false
      } else false
    } else {
      // Final case: only the first conjunct is checked, and any further conjuncts are not
      // inspected.
      val phi1 = phi.split_conjunction.head
      if (phi1.predp && wfprds.contains(phi1.prd.rawop)) {
        val tx = phi1.termlist(0)
        val ty = phi1.termlist(1)
        tx.vars == List(x) && ty == tx.subst(List(x),List(y),false,false)
      } else false
    }
  }

  /**
   * Requires x p y <-> phi with x and y distinct variables, and phi free in no variables other
   * than x and y.
   */
  def is_lexical_axiom(ax : Expr, pr : NumOp, wfprds : List[Op]) = {
    ax.equivp && ax.fma1.predp && ax.fma1.fct.instopp && pr==ax.fma1.prd.rawop &&
    ax.fma1.termlist(0).xovp &&	ax.fma1.termlist(1).xovp &&
    ax.fma1.termlist(0) != ax.fma1.termlist(1) &&
    Primitive.subsetp_eq(ax.fma2.free, List(ax.fma1.termlist(0).asInstanceOf[Xov],
                                            ax.fma1.termlist(1).asInstanceOf[Xov])) &&
    is_lexical_fma(ax.fma2,ax.fma1.termlist(0).asInstanceOf[Xov],
                   ax.fma1.termlist(1).asInstanceOf[Xov],wfprds)
  }
}

import Wellfounded._

trait WellfoundedNumOp { this:NumOp =>
  //an order predicate is one of the less predicates of a basic or generated data spec
  def is_order_prd (aspec : Spec) =
    ((aspec.basicdataspecp || aspec.gendataspecp) && aspec.lessprdlist.contains(this))

  /**
   * Only axioms with an empty antecedent and exactly one succedent formula are considered.
   */
  def is_lexical_prd[A](aspec : A, wfprds : List[Op], axioms : List[Seq]) =
    (None!=axioms.find(ax => ax.ant.isEmpty && ax.suc.length==1 &&
                        is_lexical_axiom(ax.suc.head, this, wfprds)))

  def is_wellfounded_prd (wfprds : List[Op], aspec : Spec, axioms : List[Seq]) =
    is_order_prd(aspec) || is_lexical_prd(aspec, wfprds, axioms)
}
