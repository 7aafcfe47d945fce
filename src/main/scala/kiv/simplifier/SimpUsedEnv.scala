package kiv.simplifier

import kiv.expr._
import kiv.util.KivType

/**
 * What a simplifier run has used and done so far: the rules used (and how often), the formulas
 * already forwarded by forward rules, and whether rules were printed. The fields change during
 * the run.
 */
case class SimpUsedEnv(var alreadyforwarded: List[Expr], firstround: Boolean, selvt: Selvarterm, printrulesp: Boolean,
                       var rulesprinted: Boolean, var usedrules: List[Csimprule], var usedrulno: Int) extends KivType {

  /** Records a use of rule. */
  def adjoinusedrule(rule: Csimprule): Unit = {
    if (!usedrules.exists(_ eq rule)) usedrules = rule :: usedrules
    usedrulno = usedrulno + 1
  }
}

object SimpUsedEnv {
  def emptySimpUsedEnv(alreadyforwardedfmas: List[Expr], firstround: Boolean, selvt: Selvarterm, printrulesp: Boolean): SimpUsedEnv =
    SimpUsedEnv(alreadyforwardedfmas, firstround, selvt, printrulesp, false, Nil, 0)

  /**
   * Sorts antecedent and succedent formulas into a structured sequent (a negated formula moves to
   * the other side). With splitp, antecedent conjunctions and succedent disjunctions are split.
   * Gives None if the sequent is trivially true (false in the antecedent or true in the
   * succedent), unless donotclosep is set.
   */
  def convertAntSucfmasToStructseq(antfmas: List[Expr], sucfmas: List[Expr], splitp: Boolean, donotclosep: Boolean): Option[Structseq] = {
    def sides(ant: List[Expr], suc: List[Expr]): (List[Expr], List[Expr]) = {
      val ant1 = if (splitp) ant.flatMap(_.split_conjunction) else ant
      val suc1 = if (splitp) suc.flatMap(_.split_disjunction) else suc
      val (antnegs, antpos) = ant1.partition(_.negp)
      val (sucnegs, sucpos) = suc1.partition(_.negp)
      if (antnegs.isEmpty && sucnegs.isEmpty) (ant1, suc1)
      else {
        val (a, s) = sides(sucnegs.map(_.fma), antnegs.map(_.fma))
        (antpos ::: a, sucpos ::: s)
      }
    }
    val (ant, suc) = sides(antfmas, sucfmas)
    val falsefma: Expr = kiv.signature.GlobalSig.false_op
    val truefma: Expr = kiv.signature.GlobalSig.true_op
    if (!donotclosep && (ant.contains(falsefma) || suc.contains(truefma))) None
    else {
      def sort(fmas: List[Expr]) = {
        val eqs = fmas.filter(_.eqp)
        val preds = fmas.filter(phi => !phi.eqp && phi.predp)
        val rest = fmas.filter(phi => !phi.eqp && !phi.predp)
        val others = rest.filter(_.plfmap)
        val dls = rest.filterNot(_.plfmap)
        (eqs, preds, others, dls)
      }
      val (ae, ap, ao, ad) = sort(ant.filterNot(_ == truefma))
      val (se, sp, so, sd) = sort(suc.filterNot(_ == falsefma))
      Some(Structseq(ae, ap, ao, ad, se, sp, so, sd))
    }
  }
}
