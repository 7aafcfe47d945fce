package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._

/**
 * assert left / right: a leading annotation of a box or diamond formula that asserts a formula
 * (cut assertion in scope of the proof) at this point of the program: the formula has to be
 * shown and is then assumed for the rest of the program (see AnnotationRule).
 */
object AssertRule {

  def assert_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    AnnotationRule.leading_annotation(phi).exists(a => AnnotationRule.assertions_in_scope(a, devinfo).exists(_.anycutassertp))

  def assert_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(assert_pred)(seq, goalinfo, devinfo)
  def assert_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(assert_pred)(seq, goalinfo, devinfo)
  def assert_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(assert_pred)(seq, goalinfo, devinfo, arg)
  def assert_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(assert_pred)(seq, goalinfo, devinfo, arg)
  def assert_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    AnnotationRule.annotation_rule_arg(Leftloc, "assert left")(seq, goalinfo, testres, devinfo, arg)
  def assert_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    AnnotationRule.annotation_rule_arg(Rightloc, "assert right")(seq, goalinfo, testres, devinfo, arg)
  def assert_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("assert left", assert_pred, assert_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def assert_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("assert right", assert_pred, assert_r_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Used for both sides: premises with the asserted formula to show come first, the goal with
   * the rest of the program last.
   */
  def update_assert_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    UpdateFunctions.update_any_generic(tree, info, restarg)
}
