package kiv.heuristic

import kiv.expr._
import kiv.instantiation.FindSubstsBasic
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.rule._
import kiv.simplifier.{Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The cut heuristics (object Cut; the file Cut.scala holds the cut rule generation of lemmas).
 * A cut rule (Cutrule(cutcondexpr, tocutfma, _)) says: when an instance of cutcondexpr occurs in
 * the goal, cut with the corresponding instance of tocutfma. The unit's cut rules are
 * Datas.cutrulelist (grouped by the type of the condition); the axiom cut uses the cut rules of
 * the unit's own lemmas, computed by init_h_axiom_cut.
 */
object Cut {

  private def subterms(e: Expr): List[Expr] = e :: e.subexprs.flatMap(subterms)

  /** The cut formulas the rules give for the goal that are not yet decided in it. */
  private def cut_candidates(rules: List[(Type, List[Cutrule])], seq: Seq, weakp: Boolean): List[Expr] = {
    val fmas = seq.ant ::: seq.suc
    val terms = fmas.flatMap(subterms).distinct
    val cands = for {
      (ty, crs) <- rules
      cr <- crs
      if !weakp || cr.tocutfma.free.forall(cr.cutcondexpr.free.contains)
      t <- terms
      if t.typ == ty
      sl <- orl(() => List(FindSubstsBasic.match_term(cr.cutcondexpr.free, cr.cutcondexpr, t, Simpllist.null_acilist)), () => Nil)
    } yield cr.tocutfma.subst(sl.suvarlist, sl.sutermlist, false, false)
    cands.distinct.filterNot(phi => fmas.contains(phi) || fmas.contains(phi.negate) ||
                                    (phi.negp && fmas.contains(phi.fma)))
  }

  private def apply_cut(heuname: String, cands: List[Expr], seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    cands match {
      case Nil => fail
      case phi :: rest =>
        orl(() => RuleHeuristic.apply_rule_arg(heuname, "cut formula", Fmaarg(phi), seq, goalinfo, devinfo),
            () => apply_cut(heuname, rest, seq, goalinfo, devinfo))
    }

  private def unit_cutrules(devinfo: Devinfo): List[(Type, List[Cutrule])] =
    devinfo.devinfosysinfo.sysdatas.cutrulelist

  /** The cut rules of the unit are read when the heuristic runs; nothing to prepare. */
  def init_h_cut(devinfo: Devinfo): Devinfo = devinfo

  def h_cut(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else apply_cut("cut", cut_candidates(unit_cutrules(devinfo), seq, false), seq, goalinfo, devinfo)

  /** Only cut rules whose cut formula is determined by the condition (no further variables). */
  def h_weak_cut(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else apply_cut("weak cut", cut_candidates(unit_cutrules(devinfo), seq, true), seq, goalinfo, devinfo)

  /**
   * Only cuts that do not split the proof: the cut formula (or its negation) follows from the
   * goal by simplification, so one of the two premises closes at once.
   */
  def h_nonsplitting_cut(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else {
      val sysinfo = devinfo.devinfosysinfo
      val simpstuff = sysinfo.sysdatas.datasimp
      val fwinfo = Forwardsimpinfo(simpstuff.forwardrules,
        orl(() => goalinfo.get_goal_heuristic_info("forward").cutfmalist, () => List()))
      def decided(phi: Expr): Boolean =
        orl(() => { PLSimplifier.testSeqImpliesPhi(seq, phi, simpstuff, sysinfo.sysoptions, fwinfo, false); true }, () => false) ||
        orl(() => { PLSimplifier.testSeqImpliesPhi(seq, phi.negate, simpstuff, sysinfo.sysoptions, fwinfo, false); true }, () => false)
      apply_cut("nonsplitting cut", cut_candidates(unit_cutrules(devinfo), seq, false).filter(decided), seq, goalinfo, devinfo)
    }

  /** Computes the cut rules of the unit's lemmas (heuristic info "axiom cut"). */
  def init_h_axiom_cut(devinfo: Devinfo): Devinfo = {
    val rules = devinfo.devinfobase.gen_cutrules_base(false, Nil)
    devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.set_heuristic_info("axiom cut", Axcutrulesheuinfo(rules)))
  }

  def h_axiom_cut(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else {
      val rules = orl(() => devinfo.devinfosysinfo.get_heuristic_info("axiom cut").axcutrulelist,
                      () => devinfo.devinfobase.gen_cutrules_base(false, Nil))
      apply_cut("axiom cut", cut_candidates(rules, seq, false), seq, goalinfo, devinfo)
    }
}
