/*
 * Renames a simplifier's variables to the match variables chosen while it was inserted into an
 * Mterm, and decides when two simplifiers are equal up to that renaming. mvtiseanysimpl picks the
 * renaming by simplifier kind and builds a copy whose varlist and renlist start with the given
 * replacement pairs. anysimp_equal applies each simplifier's own varlist and renlist before
 * comparing, and compares condition lists as sets.
 */
package kiv.rewrite

import kiv.expr._
import kiv.signature.DefNewSig
import kiv.simplifier._
import kiv.util.Primitive._

trait MtermBasicAnysimpl {

  self: Anysimpl =>

  // renames the variables of a forward simplifier (repl first, fresh names for the rest) and stores the ac arguments
  def mvtiseforwardsimpl(repl: (List[Xov],List[Xov]), acargs0: List[Expr]): Anysimpl = {
   // Variables of side conditions and ac arguments that repl does not bind get fresh names
   // avoiding repl._2, and varlist and renlist stay aligned with the repl pairs first. acargs0 is
   // reversed because insertion prepends each ac term.
   val vars = detunion_eq(sideConds.vars, Vars.vars_exprlist(acargs0))
      val  nonreplvars = detdifference_eq(vars, repl._1)
      val   nonreplmvs = DefNewSig.new_xov_list(nonreplvars,repl._2,repl._2, true)
      val   vli  = repl._1 ++ nonreplvars
      val   rvli = repl._2 ++ nonreplmvs
      new Forwardsimpl(sideConds, conditionlist, forwardfma, acargs0.reverse, vli, rvli, csimprule)}


  // renames the variables of a predicate simplifier (repl first, fresh names for the rest) and stores the ac arguments
  def mvtisepredsimpl(repl: (List[Xov],List[Xov]), acargs0: List[Expr]): Anysimpl = {
    // Works like the forward case, except that the condition list's variables are renamed too.
    val vars = detunion_eq(detunion_eq(sideConds.vars, Vars.vars_exprlist(conditionlist)), Vars.vars_exprlist(acargs0))
   val  nonreplvars = detdifference_eq(vars, repl._1)
      val   nonreplmvs = DefNewSig.new_xov_list(nonreplvars,repl._2,repl._2, true)
      val   vli  = repl._1 ++ nonreplvars
      val   rvli = repl._2 ++ nonreplmvs

   new Predsimpl(sideConds, conditionlist, predcomplexfma, predsimplfma, toponlyp, acargs0.reverse, vli, rvli, csimprule, extravarlist, hasExtraVars, forbiddenextravarsinst, cyclicmatch)}

  def mvtiseanysimpl(repl: (List[Xov],List[Xov]), acargs0: List[Expr]): Anysimpl = this match {
    case f: Forwardsimpl  => mvtiseforwardsimpl(repl,acargs0)
    case p: Predsimpl     => mvtisepredsimpl(repl,acargs0)
  }

  /**
    * every formula of li1 occurs in li2, an equation also when li2 contains it as built by FormulaPattern.Eq
    */
  def subset_eq(li1: List[Expr], li2: List[Expr]): Boolean = li1.forall(x => li2.contains(x) || (x.app && x.fct.eqopp && li2.contains(FormulaPattern.Eq(x.term1, x.term2))))

  /**
   * Order and duplicates do not matter: each list must be contained in the other.
   */
  def set_equal_eq(li1: List[Expr], li2: List[Expr]): Boolean = subset_eq(li1,li2) && subset_eq(li2,li1)

  // equality of two simplifiers after renaming each by its own varlist/renlist
  def anysimp_equal(other : Anysimpl) : Boolean =
    // On a kind mismatch a message is printed, but the comparison still goes on using this
    // simplifier's kind.
    if(predsimplp) {
      if(other.forwardsimplp) System.err.println("Internal error. Comparing forwardsimpl and predsimpl")
      conds_equal(sideConds,other.sideConds,other) &&
        eqs_equal(conditionlist,other.conditionlist, other) &&
        repl_this(predcomplexfma) == repl_other(other.predcomplexfma, other) &&
        repl_this(predsimplfma) == repl_other(other.predsimplfma, other) &&
        toponlyp == other.toponlyp &&
        acargs.map(e => repl_this(e)) == other.acargs.map(e => repl_other(e, other)) &&
        extravarlist.map(e => repl_this(e)) == other.extravarlist.map(e => repl_other(e, other))
    }
    else {
      if(other.predsimplp) System.err.println("Internal error. Comparing forwardsimpl and predsimpl")
      conds_equal(sideConds,other.sideConds,other) &&
        eqs_equal(conditionlist,other.conditionlist, other) &&
        repl_this(forwardfma) == repl_other(other.forwardfma, other) &&
        acargs.map(e => repl_this(e)) == other.acargs.map(e => repl_other(e, other))
    }

  /**
   * Renaming with a simplifier's own varlist and renlist puts both rules into match-variable names
   * before any comparison.
   */
  private def repl_this(expr: Expr): Expr = expr.repl(varlist, renlist, true)

  private def repl_other(expr: Expr, other: Anysimpl): Expr = expr.repl(other.varlist, other.renlist, true)

  private def eqs_equal(eqs_this: List[Expr], eqs_other: List[Expr], other : Anysimpl) : Boolean = set_equal_eq(eqs_this.map(repl_this), eqs_other.map( e => repl_other(e, other)))
  /**
   * Predicate lists use set_equal, whereas equation lists use set_equal_eq, which also accepts an
   * equation rebuilt by FormulaPattern.Eq.
   */
  private def preds_equal(preds_this: List[Expr], preds_other: List[Expr], other : Anysimpl) : Boolean = set_equal(preds_this.map(repl_this), preds_other.map( e => repl_other(e, other)))

  /**
   * The side conditions' antecedent and succedent equations and predicates are compared
   * separately.
   */
  private def conds_equal(conds_this : SideConds, conds_other : SideConds, other : Anysimpl) : Boolean =
    eqs_equal (conds_this.anteq,  conds_other.anteq, other) &&
    preds_equal(conds_this.antpred, conds_other.antpred, other) &&
    eqs_equal(conds_this.suceq, conds_other.suceq, other) &&
    preds_equal(conds_this.sucpred, conds_other.sucpred, other)

}
