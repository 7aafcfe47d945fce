/*
 * Looks for one formula in the sequent that is redundant and drops it with the weakening rule.
 * Only formulas for which allp or exp holds are candidates. Each antecedent candidate is tested by
 * whether the sequent without it implies it. Each succedent candidate is tested by whether the
 * rest of the sequent implies its negation. Antecedent candidates are tried before succedent ones,
 * and the first test that does not fail gives the rule argument.
 */
package kiv.heuristic

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.proof.Seq
import kiv.proof.TreeConstrs
import kiv.rule._
import kiv.simplifier.PLSimplifier
import kiv.util._

object StrongWeakening {

  def weak_candidate(phi : Expr) = phi.allp || phi.exp

  def get_strong_weakening_fma_left[A](posli: List[Int], seq: Seq, simpstuff: kiv.simplifier.Datasimpstuff, fwinfos: kiv.simplifier.Forwardsimpinfo, opts: kiv.kivstate.Options, goalinfo: A): Rulearg =
    // The search recurses over posli. An empty list fails, which lets the caller's orl move on to
    // the succedent, or makes the whole heuristic fail.
    if (posli.isEmpty) Basicfuns.fail
    else {
      val pos = posli.head
      val antli = seq.ant
      // Positions are one-based, hence pos - 1.
      val phi = antli(pos - 1)
      val restant = FormulaFct.remove_posses(1, antli, List(pos))
      Basicfuns.orl(
        () => {
          // If the simplifier cannot show the implication, orl falls through to the next
          // candidate.
          PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(restant, seq.suc), phi, simpstuff, opts, fwinfos, false)
          Fmaposlistarg(List(Fmapos(Leftloc, pos)))
        },
        () => get_strong_weakening_fma_left(posli.tail, seq, simpstuff, fwinfos, opts, goalinfo))
    }

  def get_strong_weakening_fma_right[A](posli: List[Int], seq: Seq, simpstuff: kiv.simplifier.Datasimpstuff, fwinfos: kiv.simplifier.Forwardsimpinfo, opts: kiv.kivstate.Options, goalinfo: A): Rulearg =
    if (posli.isEmpty) Basicfuns.fail
    else {
      val pos = posli.head
      val sucli = seq.suc
      val phi = sucli(pos - 1)
      val restsuc = FormulaFct.remove_posses(1, sucli, List(pos))
      Basicfuns.orl(
        () => {
          // A succedent formula can be dropped when the remaining sequent already implies its
          // negation.
          PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(seq.ant, restsuc), phi.negate, simpstuff, opts, fwinfos, false)
          Fmaposlistarg(List(Fmapos(Rightloc, pos)))
        },
        () => get_strong_weakening_fma_right(posli.tail, seq, simpstuff, fwinfos, opts, goalinfo))
    }
  
  def h_strong_weakening(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val antli = seq.ant
    val sucli = seq.suc
    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    // Forward cut formulas come from the goal's "forward" heuristic info, and an empty list is
    // used when that lookup fails.
    val initialforwardinfo = kiv.simplifier.Forwardsimpinfo(simpstuff.forwardrules,
      Basicfuns.orl(() => goalinfo.get_goal_heuristic_info("forward").cutfmalist, () => List()))
    val syoptions = sysinfo.sysoptions
    val antposs = ListFct.positions_if(weak_candidate, antli)
    val sucposs = ListFct.positions_if(weak_candidate, sucli)
    // try the antecedent first, then the succedent
    val the_fmapos = Basicfuns.orl(
      () => get_strong_weakening_fma_left(antposs, seq, simpstuff, initialforwardinfo, syoptions, goalinfo),
      () => get_strong_weakening_fma_right(sucposs, seq, simpstuff, initialforwardinfo, syoptions, goalinfo))
    // Oktestres is passed as the test result, since the implication test above already justified
    // the rule.
    HeuristicSwitch.heu_switch("weakening", Some(the_fmapos), Some(Oktestres),
               "strong weakening", seq, goalinfo, devinfo)
  }

}
