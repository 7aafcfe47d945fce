package kiv.heuristic

import kiv.expr.Expr
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.proof._
import kiv.rule.{Rewritearg, Rewritelemma, Lemma, Rulearg}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The heuristic "rewrite": rewrites a term of the goal with a rewrite lemma of the unit's rewrite
 * table (Datas.rewritelemmas) whose left side matches it and whose preconditions already hold
 * in the antecedent. Low priority lemmas, lemmas used from right to left and the associativity,
 * commutativity and identity laws are not used. init_h_rewrite collects the candidate lemmas as
 * rule arguments (Rewriteheuinfo: those of the unit and those of specifications).
 */
object Rewrite {

  private def subterms(e: Expr): List[Expr] = e :: e.subexprs.flatMap(subterms)

  def init_h_rewrite(devinfo: Devinfo): Devinfo = {
    val entries = devinfo.devinfosysinfo.sysdatas.rewritelemmas.values.flatten.toList.distinct.filter(e =>
      !e.righttoleftp && !e.lowpriop && !(e.acirulep || e.assocrulep || e.commrulep || e.idrulep))
    def arg(e: kiv.simplifier.RewriteLemmaEntry): Rulearg =
      Rewritearg(if (e.specname == "") None else Some((e.specname, e.instname)), e.lemmaname, e.seq,
                 Instlist(Map(), Map()), false, (Nil, true))
    val (local, spec) = entries.partition(_.specname == "")
    devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.set_heuristic_info("rewrite", Rewriteheuinfo(local.map(arg), spec.map(arg))))
  }

  def h_rewrite(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    if (goalinfo.goaltype != Maingoaltype) fail
    val info = orl(() => devinfo.devinfosysinfo.get_heuristic_info("rewrite"),
                   () => init_h_rewrite(devinfo).devinfosysinfo.get_heuristic_info("rewrite"))
    val proofname = devinfo.devinfosysinfo.proofname
    val args = (info.localrewriterules ::: info.specrewriterules).filterNot(a =>
      a.rewriteoptspecinst.isEmpty && a.rewritelemmaname == proofname)
    val terms = (seq.ant ::: seq.suc).flatMap(subterms).distinct
    val candidates = for {
      a <- args
      t <- terms
      sl <- orl(() => List(Rewritelemma.match_lhs(a.rewriteseq, false, t)), () => Nil)
      theta = Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map())
      inst <- orl(() => List(Lemma.inst_seq(a.rewriteseq, theta)), () => Nil)
      if inst.ant.forall(seq.ant.contains)
    } yield a.setRewriteinst(theta)
    def try_args(as: List[Rulearg]): Devinfo = as match {
      case Nil => fail
      case a :: rest =>
        orl(() => RuleHeuristic.apply_rule_arg("rewrite", "apply rewrite lemma", a, seq, goalinfo, devinfo),
            () => try_args(rest))
    }
    try_args(candidates)
  }
}
