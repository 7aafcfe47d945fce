/*
 * Adapts plain functions into a Rule: each method passes its arguments to the matching constructor
 * function unchanged and returns that function's result, so a rule can be assembled from separate
 * test, apply and update functions such as those of the rewrite-lemma object.
 */
package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq, Tree}

/**
 * A Rule given by its functions: test, rule, argument test, argument rule and update function.
 */
class RuleWrapper(name : String,
                  goalTypes : Set[Goaltype],
                  test : (Seq, Goalinfo, Devinfo) => Testresult,
                  rule : (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult,
                  testArg : (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                  ruleArg : (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult,
                  updateFun : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo]) extends Rule(name, goalTypes) {
  def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = test(seq, goalinfo, devinfo)
  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    testArg(seq, goalinfo, devinfo, args)
  /**
   * Only interactiveApply and noninteractiveApply produce a Ruleresult; check and checkArguments
   * return just a Testresult, which is then handed to them as testres.
   */
  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    rule(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult =
    ruleArg(seq, goalinfo, testres, devinfo, args)
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = updateFun(tree, goalinfo, restargs)
}
