package kiv.simplifier

import kiv.expr._
import kiv.proof.Fmainfo0

/**
 * Helpers of the simplifier on formula lists: axiom tests and equation lists in which an equation
 * and its rotation count as the same.
 */
object simplifyaux {

  /** A formula occurs in fmas, up to associativity and commutativity. */
  def member_mod_ac_expr(phi: Expr, fmas: List[Expr]): Boolean =
    fmas.exists(psi => psi == phi || phi.equal_mod_ac_test(psi))

  /**
   * Axiom test for two formula lists of opposite sides: some formula of the (shorter) first list
   * occurs in the second list up to AC.
   */
  def simplify_axiom_test_h(fmas1: List[Expr], fmas2: List[Expr]): Boolean =
    fmas2.nonEmpty && fmas1.exists(phi => member_mod_ac_expr(phi, fmas2))

  /** A succedent equation with equal sides (up to AC) makes the sequent an axiom. */
  def ax_reflex_suc(suceqs: List[Expr]): Boolean =
    suceqs.exists(phi => phi.eqp && (phi.term1 == phi.term2 || phi.term1.equal_mod_ac_test(phi.term2)))

  private def eq_member(phi: Expr, eqs: List[Expr]): Boolean =
    eqs.contains(phi) || (phi.eqp && eqs.contains(phi.rotatedEq))

  /** eqs1 followed by the equations of eqs2 that are not in eqs1 in either orientation. */
  def insert_eqli(eqs1: List[Expr], eqs2: List[Expr]): List[Expr] =
    eqs2.foldLeft(eqs1.reverse)((res, phi) => if (eq_member(phi, res)) res else phi :: res).reverse

  /** The equations of eqs1 that are not in eqs2 in either orientation. */
  def eqli_difference(eqs1: List[Expr], eqs2: List[Expr]): List[Expr] =
    eqs1.filterNot(phi => eq_member(phi, eqs2))

  /** insert_eqli for equations with formula infos; only the formulas are compared. */
  def insert_neweqli(eqs1: List[(Expr, Fmainfo0)], eqs2: List[(Expr, Fmainfo0)]): List[(Expr, Fmainfo0)] =
    eqs2.foldLeft(eqs1.reverse)((res, phi) => if (eq_member(phi._1, res.map(_._1))) res else phi :: res).reverse

  /** eqli_difference for equations with formula infos; only the formulas are compared. */
  def eqli_newdifference(eqs1: List[(Expr, Fmainfo0)], eqs2: List[(Expr, Fmainfo0)]): List[(Expr, Fmainfo0)] = {
    val fmas2 = eqs2.map(_._1)
    eqs1.filterNot(phi => eq_member(phi._1, fmas2))
  }

  /**
   * Nested application of fct to the parameter lists: mknap(f, [[a,b],[c]]) is f(a,b)(c); no
   * parameter list gives fct itself.
   */
  def mknap(fct: Expr, params: List[List[Expr]]): Expr =
    params.foldLeft(fct)((f, args) => ExprConstrs.mkap(f, args))
}
