package kiv.simplifier

import kiv.expr._
import kiv.kivstate.{Devinfo, Options}
import kiv.proof._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * The simplifier on sequents: every formula is simplified with the rules of the specification and
 * with the other formulas of the sequent as context. A formula that becomes true in the succedent
 * or false in the antecedent closes the goal; one that becomes false in the succedent or true in
 * the antecedent is dropped. The strong simplifier repeats this until nothing changes.
 */
object PLSimplifier {

  private def truefma: Expr = GlobalSig.true_op
  private def falsefma: Expr = GlobalSig.false_op

  private def mkenv(seq: Seq, antep: Boolean, simpstuff: Datasimpstuff, fwinfo: Forwardsimpinfo, used: SimpUsedEnv,
                    indhyprules: List[Predsimpl] = Nil): SimpExpEnv = {
    val strseq = SimpUsedEnv.convertAntSucfmasToStructseq(seq.ant, seq.suc, false, true).get
    simpstuff.dsimplist.maybe_install_rewrite_functions
    fwinfo.theforwardrules.maybe_install_forward_functions()
    SimpExpEnv(strseq, antep, false, false, true, 1, used, indhyprules)
  }

  /**
   * The induction hypothesis ∀ xs. pred → (phi → psi) (in \A or not) as rewrite rules over its
   * variables xs: its body in the normal form of the goals is a sequent whose succedent formula (or,
   * with an empty succedent, each negated antecedent formula unnegated) is rewritten where the other
   * formulas hold, as the simplifier rule of a theorem; the other free variables stay fixed. No
   * rules when the body has no such form or holds programs (apply induction uses those).
   */
  def indhyp_rules(hyp: Expr): List[Predsimpl] = orl({
    val h = if (hyp.pallp) hyp.fma else hyp
    DLNormalize.dl_simp_seq(TreeConstrs.mkseq(Nil, List(h.fma)), Goalinfo.default_goalinfo, false).flatMap { case (s, _) =>
      if (s.suc.nonEmpty) List(s) else s.ant.filter(_.negp).map(phi => TreeConstrs.mkseq(s.ant.filterNot(_ == phi), List(phi.fma)))
    }.filter(s => (s.ant ::: s.suc).forall(_.plfmap)).flatMap(s => kiv.rewrite.Simpllist.make_rules(SeqWithFeatures(s, List("simp")))).map { ru =>
      val extra = h.vl.filterNot(ru.predcomplexfma.free.contains)
      ru.copy(varlist = h.vl, renlist = h.vl, extravarlist = extra, hasExtraVars = extra.nonEmpty)
    }
  }, Nil)

  /**
   * Succeeds (with the used rules) if phi simplifies to true with the formulas of seq as context;
   * fails otherwise.
   */
  def testSeqImpliesPhi(seq: Seq, phi: Expr, simpstuff: Datasimpstuff, options: Options,
                        fwinfo: Forwardsimpinfo, printrulesp: Boolean): Testresult = {
    val used = SimpUsedEnv.emptySimpUsedEnv(fwinfo.alreadyforwardedfmas, false, simpstuff.selvt, printrulesp)
    val env = mkenv(seq, false, simpstuff, fwinfo, used)
    if (env.simplify_expr0_check(phi, Nil) == truefma) Simplifierresult(used.usedrules.distinct)
    else fail
  }

  /**
   * Puts in the antecedent equations x = t that select_var_term_easy splits into a variable x and a
   * term t without x: x is replaced by t in the other formulas (insert_eq_var_pfma, which also puts
   * it into program formulas, unless x or a variable of t is one of globals, which calls may change;
   * a flexible x only into formulas about the current state), and the equation is dropped when x no
   * longer occurs. With indhypp the last antecedent formula, the induction hypothesis, stays as it is.
   */
  def insert_var_eqs(seq: Seq, indhypp: Boolean, globals: List[Xov]): Seq = {
    val hyp = if (indhypp) seq.ant.takeRight(1) else Nil
    var ant = seq.ant.dropRight(hyp.length)
    var suc = seq.suc
    var i = 0
    while (i < ant.length) {
      val eq = ant(i)
      eq.select_var_term_easy(None) match {
        case Some((x, t)) if eq.eqp =>
          def put(phi: Expr): Expr =
            if (!phi.unprimedplfmap && (x.flexiblep || (x :: t.free).exists(globals.contains))) phi
            else Option(phi.insert_eq_var_pfma(List(eq))).getOrElse(phi).asInstanceOf[Expr]
          val rest = ant.patch(i, Nil, 1).map(put)
          suc = suc.map(put)
          if ((rest ::: suc ::: hyp).exists(_.free.contains(x))) { ant = rest.patch(i, List(eq), 0); i += 1 }
          else ant = rest
        case _ => i += 1
      }
    }
    TreeConstrs.mkseq(ant ::: hyp, suc)
  }

  /**
   * One simplification of the sequent: the new sequent (None if it is closed) and the used rules.
   * Each formula is simplified with the other formulas (as simplified so far) as context, not
   * with itself (nor with its parts: the context splits negations and connectives). With indhypp the
   * last antecedent formula, the induction hypothesis, is kept as it is (apply induction reads its shape)
   * and rewrites the other formulas (indhyp_rules; not recorded as used rules). The antecedent's
   * equations of a variable are put in first (insert_var_eqs, globals as there), unless vareqsp is false
   * (the counterexample search keeps its variables, whose values it follows).
   */
  def simplify_seq(seq: Seq, simpstuff: Datasimpstuff, fwinfo: Forwardsimpinfo, indhypp: Boolean = false,
                   globals: List[Xov] = Nil, vareqsp: Boolean = true): (Option[Seq], List[Csimprule]) = {
    val used = SimpUsedEnv.emptySimpUsedEnv(fwinfo.alreadyforwardedfmas, true, simpstuff.selvt, false)
    val hyprules = if (indhypp && seq.ant.nonEmpty) indhyp_rules(seq.ant.last) else Nil
    val inserted = if (vareqsp) insert_var_eqs(seq, indhypp, globals) else seq
    var newant = inserted.ant
    var newsuc = inserted.suc
    for (i <- newant.indices if !newant.contains(falsefma) && !(indhypp && i == newant.length - 1))
      newant = newant.updated(i, mkenv(TreeConstrs.mkseq(newant.patch(i, Nil, 1), newsuc), true, simpstuff, fwinfo, used, hyprules)
                                   .simplify_expr0_check(newant(i), List(newant(i))))
    for (i <- newsuc.indices if !newant.contains(falsefma) && !newsuc.contains(truefma))
      newsuc = newsuc.updated(i, mkenv(TreeConstrs.mkseq(newant, newsuc.patch(i, Nil, 1)), false, simpstuff, fwinfo, used, hyprules)
                                   .simplify_expr0_check(newsuc(i), List(newsuc(i))))
    val usedrules = used.usedrules.distinct.filterNot(r => hyprules.exists(_.csimprule == r))
    if (newant.contains(falsefma) || newsuc.contains(truefma)) (None, usedrules)
    else (Some(TreeConstrs.mkseq(newant.filterNot(_ == truefma), newsuc.filterNot(_ == falsefma))), usedrules)
  }

  /** Simplifies until nothing changes; None if the sequent is closed. */
  def strong_simplify_seq(seq: Seq, simpstuff: Datasimpstuff, fwinfo: Forwardsimpinfo, indhypp: Boolean = false,
                          globals: List[Xov] = Nil, vareqsp: Boolean = true): (Option[Seq], List[Csimprule]) = {
    var cur = seq
    var allused: List[Csimprule] = Nil
    var rounds = 0
    while (rounds < 20) {
      val (res, used) = simplify_seq(cur, simpstuff, fwinfo, indhypp, globals, vareqsp)
      allused = (allused ::: used).distinct
      res match {
        case None => return (None, allused)
        case Some(next) =>
          if (next == cur) return (Some(cur), allused)
          cur = next
      }
      rounds += 1
    }
    (Some(cur), allused)
  }

  private def simpstuff_of(devinfo: Devinfo): Datasimpstuff = devinfo.get_unitinfo.unitinfosysinfo.sysdatas.datasimp

  /** The variables that the unit's procedures assign besides their parameters (a call's asgv has its arguments only). */
  private def globals_of(devinfo: Devinfo): List[Xov] =
    devinfo.devinfounit.specdecls.flatMap(d => d.declprocdecl.prog.asgv.filterNot(d.declprocdecl.fpl.allparams.contains)).distinct

  private def fwinfo_of(goalinfo: Goalinfo, simpstuff: Datasimpstuff): Forwardsimpinfo =
    Forwardsimpinfo(simpstuff.forwardrules, orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil))

  /**
   * The step of the simplifier: the local simplifier rules used (theorems of the unit's own base)
   * become lemma goals before the simplified goal, as for the rules that apply lemmas, so the
   * proof depends on them; the other rules used are recorded with the step.
   */
  private def result(name: String, seq: Seq, res: (Option[Seq], List[Csimprule]), arg: Rulearg, devinfo: Devinfo): Ruleresult = {
    val (optseq, used) = res
    if (optseq.contains(seq)) fail
    val locals = devinfo.devinfobase.thelemmas.filter(l => l.is_localsimprule && l.lemmagoal.seqgoalp)
    val (localused, otherused) = used.partition {
      case Csimpseq(sq) => locals.exists(_.lemmagoal.goalseq == sq)
      case Csimpseqwithfeature(sq, _) => locals.exists(_.lemmagoal.goalseq == sq)
      case _ => false
    }
    val lemmas = locals.filter(l => localused.exists(_.thecsimpseq == l.lemmagoal.goalseq))
    val tree = TreeConstrs.mkvtree(seq, lemmas.map(_.lemmagoal.goalseq) ::: optseq.toList, Text(name))
    val restarg = if (lemmas.isEmpty) Emptyrestarg else Namesrestarg(lemmas.map(_.lemmaname))
    Ruleresult(name, tree, Refineredtype, arg, restarg, Simplifierresult(otherused))
  }

  /** The simplified sequent in the normal form of the goals (split as the normalize step splits: ⊦ φ → ψ is φ ⊦ ψ). */
  private def normalized(res: (Option[Seq], List[Csimprule]), goalinfo: Goalinfo): (Option[Seq], List[Csimprule]) =
    (res._1.flatMap(s => DLNormalize.dl_simp_seq(s, goalinfo, false).headOption.map(_._1)), res._2)

  private def test(strong: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = orl({
    val simpstuff = simpstuff_of(devinfo)
    val fwinfo = fwinfo_of(goalinfo, simpstuff)
    val ih = goalinfo.indhypp
    val gl = globals_of(devinfo)
    val (optseq, used) = normalized(if (strong) strong_simplify_seq(seq, simpstuff, fwinfo, ih, gl) else simplify_seq(seq, simpstuff, fwinfo, ih, gl), goalinfo)
    if (optseq.contains(seq)) Notestres else Simplifierresult(used)
  }, Notestres)

  private def rule(strong: Boolean, name: String)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val simpstuff = simpstuff_of(devinfo)
    val fwinfo = fwinfo_of(goalinfo, simpstuff)
    val ih = goalinfo.indhypp
    val gl = globals_of(devinfo)
    result(name, seq, normalized(if (strong) strong_simplify_seq(seq, simpstuff, fwinfo, ih, gl) else simplify_seq(seq, simpstuff, fwinfo, ih, gl), goalinfo), arg, devinfo)
  }

  def pl_simplify_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = test(false)(seq, goalinfo, devinfo)
  def pl_simplify_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg == Emptyarg) test(false)(seq, goalinfo, devinfo) else Notestres
  def pl_simplify_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rule(false, "simplifier")(seq, goalinfo, testres, devinfo, Emptyarg)
  def pl_simplify_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    rule(false, "simplifier")(seq, goalinfo, testres, devinfo, arg)

  def strong_pl_simplify_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = test(true)(seq, goalinfo, devinfo)
  def strong_pl_simplify_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg == Emptyarg) test(true)(seq, goalinfo, devinfo) else Notestres
  def strong_pl_simplify_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rule(true, "strong simplifier")(seq, goalinfo, testres, devinfo, Emptyarg)
  def strong_pl_simplify_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    rule(true, "strong simplifier")(seq, goalinfo, testres, devinfo, arg)
}
