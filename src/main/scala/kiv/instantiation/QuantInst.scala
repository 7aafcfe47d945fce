package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.kivstate.{Options, Systeminfo}
import kiv.proof.TreeConstrs
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.orl

/**
 * Helpers of the quantifier heuristics: choosing the best results and leaving out instances that
 * were already used for a formula.
 */
object QuantInst {

  /**
   * The term lists already used for the formula fma (compared with ==); Nil if none were used.
   */
  def get_used_substs(fma: Expr, substinfo: List[(Expr, List[List[Expr]])]): List[List[Expr]] =
    substinfo.find(_._1 == fma).map(_._2).getOrElse(Nil)

  /**
   * Removes the substitutions whose terms for vars (in the order of vars) were already used.
   */
  def remove_used_substs(substs: List[Substres], vars: List[Xov], used_substs: List[List[Expr]]): List[Substres] =
    if (used_substs.isEmpty) substs
    else substs.filterNot(res => used_substs.contains(SubstitutionFct.get_ordered_terms(vars, res.substreslist)))

  /**
   * Removes the instantiations whose terms for vars (in the order of vars) were already used.
   */
  def remove_used_insts(insts: List[Instres], vars: List[Xov], used_substs: List[List[Expr]]): List[Instres] =
    if (used_substs.isEmpty) insts
    else insts.filterNot(res => used_substs.contains(vars.map(v => res.instreslist.subst.getOrElse(v, v))))

  /**
   * A closing result if there is one, otherwise the one with the fewest unmatched formulas (the
   * first on a tie). The list must not be empty.
   */
  def chose_best_subst(substs: List[Substres]): Substres =
    substs.find(_.substresclosingp).getOrElse(
      substs.tail.foldLeft(substs.head)((best, res) =>
        if (FindInstsBasic.sum_values(res.notmatchedfmas) < FindInstsBasic.sum_values(best.notmatchedfmas)) res else best))

  def chose_best_inst(insts: List[Instres]): Instres =
    insts.find(_.substresclosingp).getOrElse(
      insts.tail.foldLeft(insts.head)((best, res) =>
        if (FindInstsBasic.sum_values(res.notmatchedfmas) < FindInstsBasic.sum_values(best.notmatchedfmas)) res else best))

  /**
   * The substitutions for which the instantiated order formula less_fma of an induction hypothesis
   * follows from the assumptions ant_list with the simplifier.
   */
  def get_real_subst_h(substs: List[Substlist], less_fma: Expr, ant_list: List[Expr], simpstuff: Datasimpstuff,
                       sysinfo: Systeminfo, forwardinfo: Forwardsimpinfo, options: Options): List[Substlist] = {
    val assumptions = TreeConstrs.mkseq(ant_list, Nil)
    substs.filter(sl =>
      orl({
        val inst_less = less_fma.subst(sl.suvarlist, sl.sutermlist, false, false)
        PLSimplifier.testSeqImpliesPhi(assumptions, inst_less, simpstuff, options, forwardinfo, false)
        true
      }, false))
  }
}
