package kiv.heuristic

import kiv.expr.{Expr, PExpr, Xov}
import kiv.kivstate.Devinfo
import kiv.prog.{AnyIf, AnyLet, Call, Comp, Proc, Procdecl, Prog}
import kiv.proof._
import kiv.rule.{Fmapos, Fmaposarg, Leftloc, Rightloc}
import kiv.simplifier.{Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.{fail, orl}
import RuleHeuristic.apply_rule_arg

/**
 * Unfolding of procedure calls with the procedure's body. init_h_unfold records the procedures
 * of the unit with their parameters and their recursive calls (Unfoldheuinfo, heuristic info
 * "unfold"); the heuristics unfold calls of these procedures that reach no recursive call: for
 * each recursive call of the body, a test on the way to it is false in the goal for the actual
 * parameters (so unfolding ends; other calls of recursive procedures are left to induction).
 * The weak one unfolds only in the succedent, the normal one also in the antecedent, the strong
 * one executes calls as well.
 */
object Unfold {

  private def procdecls(devinfo: Devinfo): List[Procdecl] =
    devinfo.devinfounit.specdecls.flatMap(d => orl(() => List(d.declprocdecl), () => Nil))

  /**
   * The calls in prog of the procedures recprocs, each with the tests that hold on the way to it
   * (unfoldconds) and the variables assigned or bound before it (unfoldblockedvars: a test with
   * one of them says nothing about the values at the start); and the variables blocked after prog.
   * Loops and the other statements are not followed: what they assign is blocked.
   */
  private def callentries(prog: PExpr, recprocs: List[Proc], conds: List[Expr], blocked: List[Xov]): (List[UnfoldCallentry], List[Xov]) =
    prog match {
      case c: Call => (if (recprocs.contains(c.proc)) List(UnfoldCallentry(conds, blocked, c)) else Nil, (blocked ::: c.asgv).distinct)
      case Comp(p1, p2) =>
        val (e1, b1) = callentries(p1, recprocs, conds, blocked)
        val (e2, b2) = callentries(p2, recprocs, conds, b1)
        (e1 ::: e2, b2)
      case ai: AnyIf if ai.bxp.isInstanceOf[Expr] =>
        val test = ai.bxp.asInstanceOf[Expr]
        val (e1, b1) = callentries(ai.prog1, recprocs, conds :+ test, blocked)
        val (e2, b2) = callentries(ai.prog2, recprocs, conds :+ test.neg_fma, blocked)
        (e1 ::: e2, (b1 ::: b2).distinct)
      case al: AnyLet => callentries(al.prog, recprocs, conds, (blocked ::: al.vdl.map(_.vari) ::: al.asgv).distinct)
      case p: Prog =>
        val inner = (blocked ::: p.asgv).distinct
        (p.subprograms.collect { case c: Call if recprocs.contains(c.proc) => UnfoldCallentry(conds, inner, c) }, inner)
      case _ => (Nil, blocked)
    }

  def init_h_unfold(devinfo: Devinfo): Devinfo = {
    val apdl = procdecls(devinfo)
    def reaches(q: Proc): List[Proc] =
      apdl.find(_.proc == q).map(pd => orl(() => pd.prog.rec_called(Nil, apdl, false), () => Nil)).getOrElse(Nil)
    val entries = apdl.flatMap(pd => orl(() => {
      // the calls of procedures that call pd again
      val recprocs = apdl.map(_.proc).filter(q => reaches(q).contains(pd.proc))
      List(UnfoldEntry(pd.proc, pd.prog.vars, pd.fpl.allparams, callentries(pd.prog, recprocs, Nil, pd.fpl.foutparams)._1))
    }, () => Nil))
    devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.set_heuristic_info("unfold", Unfoldheuinfo(entries)))
  }

  /** A test of the call entry, with the actual parameters of call, is false in the goal (the simplifier shows its negation). */
  private def excluded(ce: UnfoldCallentry, call: Call, pd: Procdecl, seq: Seq, devinfo: Devinfo): Boolean = {
    val formals = pd.fpl.fvalueparams ::: pd.fpl.fvarparams
    val actuals = (call.apl.avalueparams ::: call.apl.avarparams).collect { case e: Expr => e }
    val simpstuff = devinfo.get_unitinfo.unitinfosysinfo.sysdatas.datasimp
    formals.length == actuals.length &&
      ce.unfoldconds.filterNot(_.free.exists(ce.unfoldblockedvars.contains)).exists(cond => orl(() => {
        PLSimplifier.testSeqImpliesPhi(seq, cond.subst(formals, actuals, true, false).neg_fma, simpstuff,
                                       devinfo.devinfosysinfo.sysoptions, Forwardsimpinfo(simpstuff.forwardrules, Nil), false)
        true
      }, () => false))
  }

  /**
   * The position of the first program formula of the succedent (then with antp of the antecedent)
   * whose leading call is of a procedure of the unit and reaches no recursive call.
   */
  private def unfoldable(seq: Seq, devinfo: Devinfo, antp: Boolean): Option[Fmapos] = {
    val entries = orl(() => devinfo.devinfosysinfo.get_heuristic_info("unfold").unfoldentries,
                      () => init_h_unfold(devinfo).devinfosysinfo.get_heuristic_info("unfold").unfoldentries)
    val apdl = procdecls(devinfo)
    def ok(phi: Expr): Boolean = orl(() => phi.leading_stm_phi match {
      case c: Call => entries.find(_.unfoldproc == c.proc).exists(e => apdl.find(_.proc == c.proc).exists(pd =>
                        e.unfoldcallentries.forall(excluded(_, c, pd, seq, devinfo))))
      case _ => false
    }, () => false)
    val sucpos = seq.suc.indexWhere(ok)
    val antpos = if (antp) seq.ant.indexWhere(ok) else -1
    if (sucpos >= 0) Some(Fmapos(Rightloc, sucpos + 1))
    else if (antpos >= 0) Some(Fmapos(Leftloc, antpos + 1))
    else None
  }

  private def unfold(heuname: String, antp: Boolean, executep: Boolean, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    unfoldable(seq, devinfo, antp) match {
      case Some(fpos) if goalinfo.goaltype == Maingoaltype =>
        val arg = Fmaposarg(fpos)
        orl(() => apply_rule_arg(heuname, if (fpos.theloc == Rightloc) "call right" else "call left", arg, seq, goalinfo, devinfo),
            () => if (executep) apply_rule_arg(heuname, "execute call", arg, seq, goalinfo, devinfo) else fail)
      case _ => fail
    }

  def h_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    unfold("unfold", true, false, seq, goalinfo, devinfo)

  def h_strong_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    unfold("strong unfold", true, true, seq, goalinfo, devinfo)

  def h_weak_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    unfold("weak unfold", false, false, seq, goalinfo, devinfo)
}
