package kiv.spec

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Equiv}
import kiv.instantiation.Unify
import kiv.proof.Seq
import kiv.simplifier.Csimpseq
import kiv.util.Basicfuns
import kiv.util.Primitive.detunion_eq

/**
 * Reads axioms that define an operation by cases (|- conds -> f(params) = rhs) as definition
 * schemes and computes the residual case: the condition on the arguments of f under which no
 * axiom applies (f is not defined by the axioms there).
 *
 * The parameters are first brought into constructor form with the constructor rewrites constrrews
 * (e.g. a rule |- a + [] = a ' turns the pattern a + [] into a '); the rewrites used are returned
 * as well.
 */
class AxiomsToDefinition(val specname: String, val datasortdefs: List[Datasortdef], val gens: List[Gen],
                         val specvars: List[Xov], val constrrews: List[((Expr, Expr), Csimpseq)]) {

  /** the term with the constructor rewrites applied (innermost first), with the rules used */
  private def constrform(t: Expr): (Expr, List[Csimpseq]) = {
    val (t1, used1) = t match {
      case Ap(f, args) =>
        val res = args.map(constrform)
        (if (res.map(_._1) == args) t else Ap(f, res.map(_._1)), res.flatMap(_._2))
      case _ => (t, Nil)
    }
    constrrews.iterator.map { case ((lhs, rhs), rule) =>
      try {
        val subst = Unify.unify(lhs, t1, lhs.free)
        val (vs, ts) = subst.unzip
        Some((rhs.subst(vs, ts, false, false), rule))
      } catch { case kiv.util.Failure => None }
    }.collectFirst { case Some(res) => res } match {
      case Some((t2, rule)) =>
        val (t3, used3) = constrform(t2)
        (t3, used1 ::: (rule :: used3))
      case None => (t1, used1)
    }
  }

  /** the definition scheme of an axiom |- conds -> f(params) = rhs (or <->) */
  private def defscheme(ax: Seq): DefScheme = {
    if (ax.suc.length != 1) Basicfuns.print_error_anyfail("Axiom " + ax + " does not define an operation")
    val phi = ax.suc.head
    val (conds, body) = if (phi.impp) (ax.ant ::: phi.fma1.split_conjunction, phi.fma2) else (ax.ant, phi)
    val (lhs, rhs) = body match {
      case Eq(l, r) => (l, r)
      case Equiv(l, r) => (l, r)
      case p if p.app => (p, kiv.signature.GlobalSig.true_op)
      case _ => Basicfuns.print_error_anyfail("Axiom " + ax + " does not define an operation")
    }
    val (dop, args) = SplitSpec.opargs(lhs)
    DefScheme(conds, dop, List(args), rhs, ax)
  }

  /**
   * The residual case of the defining axioms axs (all of the same operation) as a formula over
   * new variables for the arguments, and the constructor rewrites used.
   */
  def nondefpredicate_of_axioms(axs: List[Seq]): (Expr, List[Csimpseq]) = {
    val schemes = axs.map(defscheme)
    if (schemes.isEmpty) Basicfuns.print_error_anyfail("No axioms given")
    val rewritten = schemes.map(sch => {
      val res = sch.params.head.map(constrform)
      (sch.setParams(List(res.map(_._1))), res.flatMap(_._2))
    })
    val used = rewritten.flatMap(_._2).distinct
    val argtys = rewritten.head._1.params.head.map(_.typ)
    val forbs = detunion_eq(specvars, rewritten.flatMap(_._1.avars))
    val xs = Variables.get_new_vars_for_types(argtys, argtys.map(_ => false), specvars, forbs, false)
    val cases = rewritten.map(_._1.toDefConstraint.toFormula(xs))
    (FormulaFct.mk_t_f_neg(FormulaFct.mk_t_f_disjunction(cases)), used)
  }
}
