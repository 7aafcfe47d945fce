package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import RuleHeuristic.apply_first_rule_main

/**
 * Elimination of operations by elimination lemmas (rule "apply elim lemma"); the variable
 * variant first substitutes equations that define a variable.
 */
object Elimination {
  def h_elimination(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("elimination", List("apply elim lemma"), seq, goalinfo, devinfo)

  def h_elimination_var(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    // the first equation x = t of the antecedent that defines a variable x (not in t) and changes the
    // other formulas: no dialog
    val pos = seq.ant.indices.indexWhere { i =>
      val phi = seq.ant(i)
      phi.eqp && phi.term1.xovp && phi.term1 != phi.term2 && !phi.term2.free.contains(phi.term1) &&
        (seq.ant.patch(i, Nil, 1) ::: seq.suc).exists(psi => psi.subst_term(phi.term1, phi.term2) != psi) }
    if (pos >= 0) HeuristicSwitch.heu_switch("subst equation", Some(kiv.rule.Fmaposarg(kiv.rule.Fmapos(kiv.rule.Leftloc, pos + 1))), None,
                                             "var elimination", seq, goalinfo, devinfo)
    else apply_first_rule_main("var elimination", List("apply elim lemma"), seq, goalinfo, devinfo)
  }
}
