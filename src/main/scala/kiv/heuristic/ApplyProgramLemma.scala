package kiv.heuristic

import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule.Rewritearg
import kiv.util.Basicfuns.{fail, orl}

/**
 * Applies a program lemma of the unit (a lemma whose conclusion is one program formula) to a
 * program formula of the succedent (rule "apply program lemma"; the rule computes the instance).
 */
object ApplyProgramLemma {
  def apply_program_lemma_heu(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    if (goalinfo.goaltype != Maingoaltype) fail
    val proofname = devinfo.devinfosysinfo.proofname
    val lemmas = devinfo.devinfobase.theseqlemmas.filter(li =>
      li.lemmaname != proofname && li.thelemma.suc.length == 1 && !li.thelemma.suc.head.is_pl_fma)
    val targets = seq.suc.indices.toList.filter(i => !seq.suc(i).is_pl_fma)
    val args = for (i <- targets; li <- lemmas)
      yield Rewritearg(None, li.lemmaname, li.thelemma, Instlist(Map(), Map()), false, (List(List(1, 0, i)), false))
    def try_args(as: List[Rewritearg]): Devinfo = as match {
      case Nil => fail
      case a :: rest =>
        orl(() => RuleHeuristic.apply_rule_arg("apply program lemma", "apply program lemma", a, seq, goalinfo, devinfo),
            () => try_args(rest))
    }
    try_args(args)
  }
}
