package kiv.rule

import kiv.expr._
import kiv.proof.Seq
import kiv.simplifier.{Csimprule, Csimpseq}
import kiv.util.Primitive.subsetp_eq

/**
 * Which kinds of rules a theorem (sequent) can be used as: simplifier rules (rewrite rules
 * Gamma |- t1 = t2 / phi <-> psi, and literal rules Gamma |- L), elimination rules, forward
 * rules, cut rules and temporal logic rules; and the associativity, commutativity and
 * cancellation laws that the simplifier treats specially.
 */
trait SimpElimFwCutSeq {
  self : Seq =>

  private def literalp(phi : Expr) : Boolean = phi.predp || phi.eqp || (phi.negp && (phi.fma.predp || phi.fma.eqp))

  /**
   * (usable as simplifier rule, as rewrite rule, as weak simplifier rule, reasons why not).
   * Rewrite rules have one succedent equation or equivalence whose left side is no variable and
   * holds all variables of the rule; literal rules one literal holding all variables; the
   * antecedent holds the preconditions. Weak rules have no preconditions.
   */
  def good_as_simp_rule : (Boolean, Boolean, Boolean, List[String]) = {
    if (suc.length != 1 && !(suc.isEmpty && ant.length == 1))
      return (false, false, false, List("a simplifier rule has exactly one conclusion"))
    if (suc.isEmpty) {
      val lit = ant.head
      val ok = literalp(lit)
      return (ok, false, ok, if (ok) Nil else List("the formula is no literal"))
    }
    val concl = suc.head
    val antvars = ant.flatMap(_.free)
    val nonlits = ant.filterNot(phi => literalp(phi) || phi.plfmap)
    val reasons0 = if (nonlits.isEmpty) Nil else List("the preconditions must be first-order formulas")
    if (concl.eqp || concl.equivp) {
      val (l, r) = if (concl.eqp) (concl.term1, concl.term2) else (concl.fma1, concl.fma2)
      val lvars = l.free
      val reasons = reasons0 :::
        (if (l.xovp) List("the left side is a variable") else Nil) :::
        (if (!subsetp_eq(r.free, lvars)) List("the right side has variables that the left side has not") else Nil) :::
        (if (!subsetp_eq(antvars, lvars)) List("the preconditions have variables that the left side has not") else Nil)
      val rewritep = reasons.isEmpty
      (rewritep, rewritep, rewritep && ant.isEmpty, reasons)
    } else if (literalp(concl)) {
      val reasons = reasons0 :::
        (if (!subsetp_eq(antvars, concl.free)) List("the preconditions have variables that the literal has not") else Nil)
      val ok = reasons.isEmpty
      (ok, false, ok && ant.isEmpty, reasons)
    } else (false, false, false, List("the conclusion is neither an equation, an equivalence nor a literal"))
  }

  /**
   * |- [phi ->] (x1 = t1 & ... <-> ex y. v = t & psi), see ElimFctExpr.is_elim_equiv.
   */
  def good_as_elim_rule : Boolean =
    ant.isEmpty && suc.length == 1 && {
      val phi = suc.head
      if (phi.impp) phi.fma2.is_elim_equiv(phi.fma1.free) else phi.is_elim_equiv(Nil)
    }

  /**
   * Gamma |- phi with preconditions from which the conclusion follows without new variables.
   */
  def good_as_forward_rule : Boolean =
    ant.nonEmpty && suc.length <= 1 && (ant ::: suc).forall(_.plfmap) && subsetp_eq(suc.flatMap(_.free), ant.flatMap(_.free))

  /**
   * |- phi -> psi or |- phi <-> psi whose left side holds all variables.
   */
  def good_as_cut_rule : Boolean =
    ant.isEmpty && suc.length == 1 && {
      val phi = suc.head
      (phi.impp || phi.equivp) && phi.plfmap && subsetp_eq(phi.fma2.free, phi.fma1.free)
    }

  /**
   * A theorem with temporal formulas.
   */
  def good_as_tl_rule : Boolean = (ant ::: suc).exists(phi => !phi.plfmap && !phi.WPFmap)

  /* ------------------------- AC laws ------------------------- */

  private def binop_args(e : Expr) : Option[(Expr, Expr, Expr)] = e match {
    case Ap(f, List(a, b)) if f.instopp => Some((f, a, b))
    case _ => None
  }

  private def op_of(f : Expr) : Option[Op] = f.rawop match {
    case op : Op => Some(op)
    case _ => None
  }

  private def single_eq : Option[(Expr, Expr)] =
    if (ant.isEmpty && suc.length == 1 && suc.head.eqp) Some((suc.head.term1, suc.head.term2)) else None

  private def distinct_vars(es : Expr*) : Boolean = es.forall(_.xovp) && es.distinct.length == es.length

  /**
   * |- f(f(x, y), z) = f(x, f(y, z)) (either way round).
   */
  def optget_assocseq : Option[(Op, Csimprule)] = single_eq.flatMap { case (l, r) =>
    def assoc(lhs : Expr, rhs : Expr) : Option[Op] = for {
      (f, fxy, z) <- binop_args(lhs)
      (f1, x, y) <- binop_args(fxy)
      (f2, x2, fyz) <- binop_args(rhs)
      (f3, y2, z2) <- binop_args(fyz)
      if f == f1 && f == f2 && f == f3 && x == x2 && y == y2 && z == z2 && distinct_vars(x, y, z)
      op <- op_of(f)
    } yield op
    assoc(l, r).orElse(assoc(r, l)).map(op => (op, Csimpseq(self)))
  }

  /**
   * |- f(x, y) = f(y, x).
   */
  def optget_commseq : Option[(Op, Csimprule)] = single_eq.flatMap { case (l, r) =>
    for {
      (f, x, y) <- binop_args(l)
      (f2, y2, x2) <- binop_args(r)
      if f == f2 && x == x2 && y == y2 && distinct_vars(x, y)
      op <- op_of(f)
    } yield (op, Csimpseq(self) : Csimprule)
  }

  /**
   * |- f(x, y) = f(x, z) <-> y = z (true: the first argument is cancelled) or
   * |- f(y, x) = f(z, x) <-> y = z (false).
   */
  def optget_cancellativeseq : Option[(Op, Boolean, Csimprule)] =
    if (!(ant.isEmpty && suc.length == 1 && suc.head.equivp)) None
    else {
      val phi = suc.head
      val (lhs, rhs) = (phi.fma1, phi.fma2)
      if (!lhs.eqp || !rhs.eqp) None
      else for {
        (f, a1, b1) <- binop_args(lhs.term1)
        (f2, a2, b2) <- binop_args(lhs.term2)
        if f == f2
        op <- op_of(f)
        leftp <- if (a1 == a2 && distinct_vars(a1, b1, b2) && rhs.term1 == b1 && rhs.term2 == b2) Some(true)
                 else if (b1 == b2 && distinct_vars(b1, a1, a2) && rhs.term1 == a1 && rhs.term2 == a2) Some(false)
                 else None
      } yield (op, leftp, Csimpseq(self) : Csimprule)
    }
}
