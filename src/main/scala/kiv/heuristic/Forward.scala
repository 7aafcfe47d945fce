package kiv.heuristic

import kiv.expr.{Acmatch, Expr}
import kiv.expr.Acmatch.Mstate
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.rewrite.ACIList
import kiv.rule.{ApplyLemmaarg, Lemma}
import kiv.util.Basicfuns.{fail, orl}

/**
 * forward: a forward lemma of the unit (feature forward or localforward, a sequent
 * phi1, ..., phin |- psi whose conclusion has no new variables) whose preconditions are, for some
 * instance, all formulas of the antecedent, is applied ("apply lemma"): the goal gets the
 * instance of psi in its antecedent (a lemma with an empty succedent closes it). The conclusions
 * added are kept in the goal heuristic info "forward" (the cut formulas the simplifier and the
 * other heuristics read, dropped by a step), and one that is there or already in the antecedent
 * is not added again.
 */
object Forward {

  private val no_aci = ACIList(Nil, Nil, Nil)

  /* all instances that map each of the patterns onto a formula of fmas */
  private def match_all(pats : List[Expr], fmas : List[Expr], st : Mstate) : LazyList[Mstate] = pats match {
    case Nil => LazyList(st)
    case pat :: rest => LazyList.from(fmas).flatMap(fma => Acmatch.match_expr(pat, fma, st, no_aci)).flatMap(st1 => match_all(rest, fmas, st1))
  }

  def h_forward(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    if (goalinfo.goaltype != Maingoaltype) fail
    val forwarded = orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil)
    val proofname = devinfo.devinfosysinfo.proofname
    val lemmas = devinfo.devinfobase.thelemmas.filter(linfo =>
      linfo.lemmagoal.seqgoalp && (linfo.is_forwardrule || linfo.is_localforwardrule) && linfo.lemmaname != proofname)
    val candidates = for {
      linfo <- LazyList.from(lemmas)
      st <- match_all(linfo.thelemma.ant, seq.ant, Mstate(Map.empty, Map.empty, Nil))
      theta = Instlist(st.subst, st.tysubst)
      concls = Lemma.inst_seq(linfo.thelemma, theta).suc
      if concls.isEmpty || concls.exists(psi => !seq.ant.contains(psi) && !forwarded.contains(psi))
    } yield (linfo.lemmaname, theta, concls)
    candidates.headOption match {
      case None => fail
      case Some((lemmaname, theta, concls)) =>
        val info = goalinfo.set_goal_heuristic_info("forward", Lcutinfo(concls ::: forwarded))
        RuleHeuristic.apply_rule_arg("forward", "apply lemma", ApplyLemmaarg(None, lemmaname, Seq.null_seq, theta, false),
                                     seq, info, devinfo)
    }
  }
}
