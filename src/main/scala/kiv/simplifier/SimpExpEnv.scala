package kiv.simplifier

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.rewrite.Rewriting
import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * Environment for simplifying one formula: the structured sequent whose formulas are the context
 * (antecedent formulas hold, succedent formulas do not), whether the formula stands in the
 * antecedent, whether it may be discarded, whether programs are simplified, whether it is simplified
 * at top level, the nesting depth of condition proofs, the record of used rules (env_used) and the
 * rewrite rules of the goal's induction hypothesis (indhyprules, tried after the installed rules).
 */
case class SimpExpEnv(strseq: Structseq, antep: Boolean, discardp: Boolean, dlprogp: Boolean, toplevelp: Boolean,
                      depth: Int, env_used: SimpUsedEnv, indhyprules: List[Predsimpl] = Nil) extends KivType {

  /** Formulas of the sequent that must not serve as their own context (the formula simplified). */
  private var excluded: List[Expr] = Nil

  private def truefma: Expr = GlobalSig.true_op
  private def falsefma: Expr = GlobalSig.false_op

  /** Maximal nesting of condition proofs; deeper conditions are only looked up in the context. */
  private val maxdepth = 4
  /** Maximal number of simplification rounds on one formula. */
  private val maxrounds = 50

  /**
   * Simplifies phi with the rules and the context of this environment, leaving the formulas
   * inseqs out of the context, until nothing changes.
   */
  def simplify_expr0_check(phi: Expr, inseqs: List[Expr]): Expr = {
    excluded = inseqs
    simplify_fixpoint(phi)
  }

  private def simplify_fixpoint(phi: Expr): Expr = {
    var cur = phi
    var next = simplify_expr(cur)
    var rounds = 1
    while (next != cur && rounds < maxrounds) {
      cur = next
      next = simplify_expr(cur)
      rounds += 1
    }
    next
  }

  /**
   * One bottom-up pass: the parts are simplified first, then propositional laws and rewrite rules
   * are applied at the top, and a formula of the context becomes true (antecedent) or false
   * (succedent).
   */
  def simplify_expr(e: Expr): Expr = {
    val e1 = e match {
      case All(vl, fma) =>
        val sfma = restricted(vl).simplify_expr(fma)
        if (sfma == truefma) truefma else if (sfma eq fma) e else ExprConstrs.mkall(vl, sfma)
      case Ex(vl, fma) =>
        val sfma = restricted(vl).simplify_expr(fma)
        if (sfma == falsefma) falsefma else if (sfma eq fma) e else ExprConstrs.mkex(vl, sfma)
      case Lambda(vl, body) =>
        val sbody = restricted(vl).simplify_expr(body)
        if (sbody eq body) e else ExprConstrs.mklambda(vl, sbody)
      case Ap(fct, args) =>
        val sargs = args.map(simplify_expr)
        val e0 = if (sargs.corresponds(args)(_ eq _)) e else ExprConstrs.mkap(fct, sargs)
        simplify_top(e0)
      case _ => simplify_top(e)
    }
    if (e1.typ == GlobalSig.bool_type) context_value(e1) else e1
  }

  /**
   * The environment for the body of a binder over vl: context formulas mentioning vl are left out,
   * and so are the induction hypothesis rules whose fixed (not instantiated) variables are in vl.
   */
  private def restricted(vl: List[Xov]): SimpExpEnv = {
    val env = copy(strseq = strseq.restrict_strseq_let(vl), toplevelp = false,
                   indhyprules = indhyprules.filterNot(ru => ru.csimprule.thecsimpseq.free.exists(v => vl.contains(v) && !ru.varlist.contains(v))))
    env.excluded = excluded
    env
  }

  /** true for a formula of the antecedent context, false for one of the succedent context. */
  private def context_value(phi: Expr): Expr =
    if (phi == truefma || phi == falsefma || excluded.contains(phi)) phi
    else if (strseq.antfmas.contains(phi) || (phi.eqp && strseq.anteqs.contains(phi.rotatedEq))) truefma
    else if (strseq.sucfmas.contains(phi) || (phi.eqp && strseq.suceqs.contains(phi.rotatedEq))) falsefma
    else phi

  private def simplify_top(e: Expr): Expr = {
    val e1 = prop_simp(e)
    if (!(e1 eq e)) e1
    else {
      val res = Rewriting.apply_rules(e, this)
      if (res != null) res
      else indhyprules.iterator.map(Rewriting.apply_rule(_, e, this)).find(_ != null).getOrElse(e)
    }
  }

  /** Propositional laws, reflexivity of equations and if-then-else with a constant test. */
  private def prop_simp(e: Expr): Expr = e match {
    case Neg(True()) => falsefma
    case Neg(False()) => truefma
    case Neg(Neg(phi)) => phi
    case Con(True(), phi) => phi
    case Con(phi, True()) => phi
    case Con(False(), _) => falsefma
    case Con(_, False()) => falsefma
    case Con(phi, psi) if phi == psi => phi
    case Dis(True(), _) => truefma
    case Dis(_, True()) => truefma
    case Dis(False(), phi) => phi
    case Dis(phi, False()) => phi
    case Dis(phi, psi) if phi == psi => phi
    case Imp(False(), _) => truefma
    case Imp(_, True()) => truefma
    case Imp(True(), phi) => phi
    case Imp(phi, False()) => Neg(phi)
    case Imp(phi, psi) if phi == psi => truefma
    case Equiv(True(), phi) => phi
    case Equiv(phi, True()) => phi
    case Equiv(False(), phi) => Neg(phi)
    case Equiv(phi, False()) => Neg(phi)
    case Equiv(phi, psi) if phi == psi => truefma
    case Eq(t1, t2) if t1 == t2 => truefma
    case Ite(True(), t1, _) => t1
    case Ite(False(), _, t2) => t2
    case Ite(_, t1, t2) if t1 == t2 => t1
    case _ => e
  }

  /**
   * A condition of a rule holds: it is in the antecedent context (or simplifies to true in an
   * environment one level deeper).
   */
  def holds(cond: Expr): Boolean =
    cond == truefma || context_value(cond) == truefma ||
      (depth < maxdepth && {
        val deeper = copy(toplevelp = false, depth = depth + 1)
        deeper.excluded = excluded
        deeper.simplify_fixpoint(cond) == truefma
      })

  /**
   * A condition of a rule fails for sure: it is in the succedent context or simplifies to false.
   */
  def fails(cond: Expr): Boolean = context_value(cond) == falsefma
}
