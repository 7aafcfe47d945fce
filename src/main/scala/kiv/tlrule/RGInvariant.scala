package kiv.tlrule

import kiv.expr._
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text}
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.detdifference_eq

/**
 * Helpers of the rely-guarantee invariant reasoning, and the rule "rg invariant" (left and
 * right): a rely-guarantee box or diamond takes the state formulas of the antecedent that stay
 * true during its run into its invariant.
 *
 * A state formula I (predicate logic, no primes) whose flexible variables are all kept by the
 * program steps (variables of the frame vl that the program never assigns, as in "extract vars")
 * and by the environment steps (the rely has a conjunct x' = x'', see eqPDVar) holds in every
 * state of the run when it holds now. Then
 *   I |- [: vl | Rely, Guar, INV, prog] (phi; esl)  <->  [: vl | Rely, Guar, INV and I, prog] (phi; esl)
 * (likewise for the diamond): the invariant I is kept by every step, so it can be assumed for INV
 * in each step, and it no longer gets lost when the symbolic execution steps over the antecedent.
 * The rule applies when some such formula of the antecedent is not yet a conjunct of INV (so it
 * does not apply twice).
 */
object RGInvariant {

  /**
   * The variable x of an equation x' = x'' (or x'' = x') between the primed and the double
   * primed value of one variable: such a rely conjunct only says that the environment keeps x.
   */
  def eqPDVar(phi: Expr): Option[Xov] =
    if (!phi.eqp) None
    else (phi.termlist.head, phi.termlist(1)) match {
      case (Prime(x), Dprime(y)) if x == y => Some(x)
      case (Dprime(x), Prime(y)) if x == y => Some(x)
      case _ => None
    }

  /** The flexible variables of the rely-guarantee formula phi that no step of its run changes. */
  def rg_kept_vars(phi: Expr): List[Xov] =
    if (!ExtractVars.noexprprogp(phi.prog)) Nil
    else {
      val envkept = phi.rely.split_conjunction.flatMap(c => eqPDVar(c).toList)
      val progkept = detdifference_eq(phi.vl, phi.prog.asgvars)
      progkept.filter(x => envkept.contains(x))
    }

  /**
   * The formulas of fmas that are invariants of the rely-guarantee formula phi (state formulas
   * over kept flexible variables only) and not yet conjuncts of its invariant.
   */
  def rg_new_invariants(phi: Expr, fmas: List[Expr]): List[Expr] =
    if (!(phi.rgboxp || phi.rgdiap)) Nil
    else {
      val kept = rg_kept_vars(phi)
      if (kept.isEmpty) Nil
      else {
        val invs = phi.inv.split_conjunction
        fmas.filter(f => f.unprimedplfmap && !f.truep && {
          val flex = f.free.filter(_.flexiblep)
          flex.nonEmpty && flex.forall(x => kept.contains(x))
        }).flatMap(_.split_conjunction).distinct.filterNot(c => c.truep || invs.contains(c))
      }
    }

  /** The formula phi with the invariants newinvs added to its invariant. */
  def rg_add_invariants(phi: Expr, newinvs: List[Expr]): Expr = {
    val newinv = mk_t_f_conjunction(phi.inv.split_conjunction.filterNot(_.truep) ::: newinvs)
    if (phi.rgboxp) ExprConstrs.mkrgbox(phi.vl, phi.rely, phi.guar, newinv, phi.prog, phi.fma, phi.exceptions)
    else ExprConstrs.mkrgdia(phi.vl, phi.rely, phi.guar, newinv, phi.run, phi.prog, phi.fma, phi.exceptions)
  }

  /** The formulas of the antecedent other than the one at fpos. */
  private def other_ant(seq: Seq, fpos: Fmapos): List[Expr] =
    if (fpos.theloc == Leftloc) seq.ant.zipWithIndex.filter(_._2 != fpos.thepos - 1).map(_._1) else seq.ant

  private def rg_inv_applicable(seq: Seq, fpos: Fmapos): Boolean =
    orl(rg_new_invariants(seq.select_fpos(fpos), other_ant(seq, fpos)).nonEmpty, false)

  private def positions(seq: Seq, loc: Fmaloc): List[Fmapos] = {
    val n = if (loc == Leftloc) seq.ant.length else seq.suc.length
    (1 to n).toList.map(i => Fmapos(loc, i))
  }

  private def rg_inv_test(loc: Fmaloc)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (!goalinfo.isMainGoal) Notestres
    else if (positions(seq, loc).exists(rg_inv_applicable(seq, _))) Oktestres
    else Notestres

  private def rg_inv_test_arg(loc: Fmaloc)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (!goalinfo.isMainGoal || !arg.fmaposargp || arg.thefmapos.theloc != loc) Notestres
    else if (orl(rg_inv_applicable(seq, arg.thefmapos), false)) Oktestres
    else Notestres

  private def rg_inv_rule_arg(loc: Fmaloc)(seq: Seq, goalinfo: Goalinfo, testres: Testresult,
                                           devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val rulename = "rg invariant " + (if (loc == Leftloc) "left" else "right")
    val fpos = arg.thefmapos
    if (fpos.theloc != loc) fail()
    val phi = seq.select_fpos(fpos)
    val newinvs = rg_new_invariants(phi, other_ant(seq, fpos))
    if (newinvs.isEmpty) fail()
    val prems = List(seq.repl(fpos, rg_add_invariants(phi, newinvs)))
    val tree = mkvtree(seq, prems, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, arg, Fmaposrestarg(fpos), testres)
  }

  private def rg_inv_rule(loc: Fmaloc)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val rulename = "rg invariant " + (if (loc == Leftloc) "left" else "right")
    val fmas = if (loc == Leftloc) seq.ant else seq.suc
    val candidates = positions(seq, loc).filter(rg_inv_applicable(seq, _)).map(_.thepos)
    val pos = RuleIO.get_position(fmas, rulename, (e: Expr) => {
      val i = fmas.indexWhere(_ eq e) + 1
      candidates.contains(i)
    })
    rg_inv_rule_arg(loc)(seq, goalinfo, testres, devinfo, Fmaposarg(Fmapos(loc, pos)))
  }

  def rg_invariant_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = rg_inv_test(Rightloc)(seq, goalinfo, devinfo)
  def rg_invariant_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = rg_inv_test(Leftloc)(seq, goalinfo, devinfo)
  def rg_invariant_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    rg_inv_test_arg(Rightloc)(seq, goalinfo, devinfo, arg)
  def rg_invariant_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    rg_inv_test_arg(Leftloc)(seq, goalinfo, devinfo, arg)
  def rg_invariant_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rg_inv_rule(Rightloc)(seq, goalinfo, testres, devinfo)
  def rg_invariant_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rg_inv_rule(Leftloc)(seq, goalinfo, testres, devinfo)
  def rg_invariant_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    rg_inv_rule_arg(Rightloc)(seq, goalinfo, testres, devinfo, arg)
  def rg_invariant_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    rg_inv_rule_arg(Leftloc)(seq, goalinfo, testres, devinfo, arg)
}
