/*
 * Both rules follow one pattern: a test on the whole goal, a test on a given formula position, the
 * step on that position, an interactive form built by RuleGenerator from the same predicate, and a
 * context-menu entry that checks the clicked formula and applies the step through ckivrule_app.
 * Each step builds a tree with one premise and records the position as both argument and rest
 * argument.
 */
package kiv.rule

import kiv.command.Ctxtarg
import kiv.command.ContextFct.{NamedCtxtapplyfuns, carg_fpos, carg_topfma, ckivrule_app}
import kiv.expr._
import kiv.expr.Exprfuns.mkeq
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl}

/**
 * Rules for equations of the antecedent:
 *  - subst equation: t1 = t2 replaces t1 by t2 in all other formulas of the goal. If t1 is a
 *    variable that does not occur in t2, the equation is dropped afterwards (t1 no longer occurs).
 *  - flip equation: t1 = t2 becomes t2 = t1 (antecedent or succedent).
 */
object Equation {

  /**
   * An equation t = t is excluded, since substituting it would change nothing.
   */
  private def substitutablep(phi : Expr) : Boolean = phi.eqp && phi.term1 != phi.term2

  /**
   * Only a variable left side that does not occur in the right side may be dropped: x = f(y)
   * qualifies, but x = f(x) does not, since x would remain after substitution.
   */
  private def dropp(eq : Expr) : Boolean = eq.term1.xovp && !eq.term2.free.contains(eq.term1)

  def subst_equation_rule_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(substitutablep)) Oktestres else Notestres

  def subst_equation_rule_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // orl turns a failure while selecting the position into Notestres instead of an error.
    orl(if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp && substitutablep(seq.select_fpos(arg.thefmapos))) Oktestres
        else Notestres, Notestres)

  def subst_equation_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val eq = seq.select_fpos(fpos)
    if (!substitutablep(eq)) fail
    val (t1, t2) = (eq.term1, eq.term2)
    val pos = fpos.thepos
    // Positions count from 1, so i + 1 == pos keeps the equation itself unchanged while every
    // other antecedent formula gets t1 replaced by t2.
    val others = seq.ant.zipWithIndex.map { case (phi, i) => if (i + 1 == pos) phi else phi.subst_term(t1, t2) }
    val newsuc = seq.suc.map(_.subst_term(t1, t2))
    // the equation is dropped only if t1 no longer occurs (subst_term leaves a variable a program assigns)
    val gone = dropp(eq) && !(others.patch(pos - 1, Nil, 1) ::: newsuc).exists(_.free.contains(t1))
    // patch(pos - 1, Nil, 1) removes exactly the equation: pos 2 in [a, x = t, b] gives [a, b].
    val newant = if (gone) others.patch(pos - 1, Nil, 1) else others
    val prem = mkseq(newant, newsuc)
    // A step that leaves the goal unchanged fails, so the rule never adds an empty proof step.
    if (prem == seq) fail
    Ruleresult("subst equation", mkvtree(seq, List(prem), Text("subst equation")), Refineredtype,
               Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def subst_equation_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    // The same predicate as the goal test, substitutablep, is passed to gen_rule_left together
    // with the positional step.
    RuleGenerator.gen_rule_left("subst equation", (phi : Expr, _ : Devinfo) => substitutablep(phi), subst_equation_rule_arg)(seq, goalinfo, testres, devinfo)

  def flip_equation_rule_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(_.eqp) || seq.suc.exists(_.eqp)) Oktestres else Notestres

  def flip_equation_rule_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl(if (arg.fmaposargp && seq.select_fpos(arg.thefmapos).eqp) Oktestres else Notestres, Notestres)

  def flip_equation_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val eq = seq.select_fpos(fpos)
    if (!eq.eqp) fail
    // The swapped equation is written back at the same position, so the formula order of the goal
    // is kept.
    val prem = seq.set_fpos(fpos, mkeq(eq.term2, eq.term1))
    Ruleresult("flip equation", mkvtree(seq, List(prem), Text("flip equation")), Refineredtype,
               Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def flip_equation_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_both("flip equation", (_ : Fmaloc, phi : Expr, _ : Devinfo) => phi.eqp, flip_equation_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- context menu ------------------------- */

  def subst_equation_rule_test_context(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns = {
    val fpos = carg_fpos(arg)
    val phi = carg_topfma(seq, arg)
    // The entry is offered only for a substitutable antecedent equation; the next line repeats the
    // positional test.
    if (!fpos.theloc.leftlocp || !substitutablep(phi)) fail
    val rarg = Fmaposarg(fpos)
    if (subst_equation_rule_arg_test(seq, goalinfo, devinfo, rarg) == Notestres) fail
    List(("subst equation", () => ckivrule_app(devinfo, "subst equation", rarg, Oktestres)))
  }

  def flip_equation_rule_test_context(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns = {
    val fpos = carg_fpos(arg)
    val phi = carg_topfma(seq, arg)
    // Failing here means no menu entry is offered for a formula that is not an equation.
    if (!phi.eqp) fail
    List(("flip equation", () => ckivrule_app(devinfo, "flip equation", Fmaposarg(fpos), Oktestres)))
  }
}
