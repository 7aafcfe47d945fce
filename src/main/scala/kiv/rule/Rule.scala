package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq, Tree}

/**
 * A rule that reduces a goal to a proof tree (Ruleresult). interactiveApply may ask the user for
 * the argument, noninteractiveApply gets it. update computes the goal infos of the premises of the
 * result tree.
 */
abstract class Rule(name : String, goalTypes : Set[Goaltype]) extends Anyrule(name, goalTypes) {
  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult
  def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo]
}
