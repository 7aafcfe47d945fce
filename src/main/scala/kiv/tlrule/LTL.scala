/*
 * Builds proof rules that unfold one step of the temporal operators always, eventually, until,
 * unless and sustains, on either side of a sequent. For each operator, a predicate picks out the
 * formula and a modify function returns a one-element list holding its unfolding. Both are handed
 * to the generic test, rule and update builders imported from RuleGenerator. Each operator gets
 * left and right versions of a test and a rule, each with and without a rule argument, plus update
 * functions for both sides. The rule without an argument is given the predicate together with the
 * argument-taking rule, so every operator has exactly one unfolding.
 */
package kiv.tlrule

import kiv.expr._
import kiv.proof._
import kiv.rule._
import kiv.kivstate.Devinfo
import Exprfuns._

/**
 * All members are thin wrappers. The operator-specific logic lives only in the five predicates and
 * the five modify functions, so a new operator needs just those two pieces plus the same sixteen
 * wrapper lines.
 */
object LTL {

  import RuleGenerator._

  // Always: [] fma is unfolded to fma & weak next ([] fma)

  def always_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.alwp

  /**
   * The weak-next wraps phi itself rather than phi.fma, so the original box formula reappears
   * unchanged and can be unfolded again in the next state. Example: [] p becomes p & wnx([] p).
   * The list has exactly one element, which matches the nosplit rule builders used below. restseq
   * and devinfo are part of the signature those builders expect.
   */
  def modify_always_fun(phi: Expr, restseq: Seq, devinfo: Devinfo) = List(mkcon(phi.fma, ExprConstrs.mkwnx(phi)))

  /**
   * Test for the right side when the caller names the formula through rulearg. always_pred decides
   * whether that formula qualifies.
   */
  def always_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(always_pred)(seq, goalinfo, devinfo, rulearg)

  /**
   * Same test as the right-side version, but for a formula in the antecedent.
   */
  def always_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(always_pred)(seq, goalinfo, devinfo, rulearg)

  /**
   * Test without an argument. The generic builder searches the succedent using always_pred alone.
   */
  def always_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(always_pred)(seq, goalinfo, devinfo)

  def always_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(always_pred)(seq, goalinfo, devinfo)

  /**
   * The label string becomes the rule's name in the proof. The same modify function serves both
   * sides, because the unfolding is an equivalence.
   */
  def always_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("always right", modify_always_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  def always_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("always left", modify_always_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * Passes always_l/r_rule_arg in, so the argument-free rule reuses exactly the same unfolding as
   * the argument form.
   */
  def always_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("always right", always_pred, always_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def always_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("always left", always_pred, always_l_rule_arg)(seq, goalinfo, testresult, devinfo)

  /**
   * Updating after the rule needs nothing operator-specific, so every update function in this
   * object delegates unchanged to generic_update_fun.
   */
  def update_always_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_always_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  // Eventually: <> fma is unfolded to fma | strong next (<> fma)

  def eventually_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.evp

  /**
   * A strong next is used here, so the eventuality cannot be postponed past the last state.
   * Example: <> p becomes p | snx(<> p), and again phi itself sits under the next operator.
   */
  def modify_eventually_fun(phi: Expr, restseq: Seq, devinfo: Devinfo) = List(mkdis(phi.fma, ExprConstrs.mksnx(phi)))

  /**
   * Right-side test with an explicit argument, checked by eventually_pred.
   */
  def eventually_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(eventually_pred)(seq, goalinfo, devinfo, rulearg)

  def eventually_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(eventually_pred)(seq, goalinfo, devinfo, rulearg)

  def eventually_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(eventually_pred)(seq, goalinfo, devinfo)

  def eventually_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(eventually_pred)(seq, goalinfo, devinfo)

  /**
   * The right and left rules share modify_eventually_fun. Only the side on which the formula is
   * replaced differs.
   */
  def eventually_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("eventually right", modify_eventually_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  def eventually_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("eventually left", modify_eventually_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * The argument-free rule delegates to eventually_r_rule_arg through the generic builder.
   */
  def eventually_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("eventually right", eventually_pred, eventually_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def eventually_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("eventually left", eventually_pred, eventually_l_rule_arg)(seq, goalinfo, testresult, devinfo)

  def update_eventually_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_eventually_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  // Until: fma1 until fma2 is unfolded to fma2 | (fma1 & strong next (fma1 until fma2))

  def until_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.untilp

  /**
   * Example: p until q becomes q | (p & snx(p until q)). fma2 is offered first as the immediate
   * way out, and the strong next keeps the obligation that q eventually holds.
   */
  def modify_until_fun(phi: Expr, restseq: Seq, devinfo: Devinfo) =
    List(mkdis(phi.fma2, mkcon(phi.fma1, ExprConstrs.mksnx(phi))))

  /**
   * Right-side test for until formulas selected by rulearg.
   */
  def until_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(until_pred)(seq, goalinfo, devinfo, rulearg)

  def until_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(until_pred)(seq, goalinfo, devinfo, rulearg)

  def until_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(until_pred)(seq, goalinfo, devinfo)

  def until_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(until_pred)(seq, goalinfo, devinfo)

  /**
   * Until right and left differ only in which builder places the unfolded disjunction.
   */
  def until_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("until right", modify_until_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  def until_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("until left", modify_until_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * The argument-free until rule reuses until_r_rule_arg via the generic builder.
   */
  def until_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("until right", until_pred, until_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def until_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("until left", until_pred, until_l_rule_arg)(seq, goalinfo, testresult, devinfo)

  def update_until_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_until_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  // Unless: fma1 unless fma2 is unfolded to fma2 | (fma1 & weak next (fma1 unless fma2))

  def unless_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.unlessp

  /**
   * Identical in shape to modify_until_fun except for mkwnx, which is what lets unless hold even
   * if fma2 never occurs. Example: p unless q becomes q | (p & wnx(p unless q)).
   */
  def modify_unless_fun(phi: Expr, restseq: Seq, devinfo: Devinfo) =
    List(mkdis(phi.fma2, mkcon(phi.fma1, ExprConstrs.mkwnx(phi))))

  /**
   * Right-side test for unless formulas chosen through rulearg.
   */
  def unless_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(unless_pred)(seq, goalinfo, devinfo, rulearg)

  def unless_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(unless_pred)(seq, goalinfo, devinfo, rulearg)

  def unless_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(unless_pred)(seq, goalinfo, devinfo)

  def unless_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(unless_pred)(seq, goalinfo, devinfo)

  /**
   * Rule names are distinct per operator and side, so proofs can tell which unfolding was applied.
   */
  def unless_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("unless right", modify_unless_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  def unless_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("unless left", modify_unless_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * The argument-free unless rule is driven by unless_pred and unless_r_rule_arg.
   */
  def unless_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("unless right", unless_pred, unless_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def unless_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("unless left", unless_pred, unless_l_rule_arg)(seq, goalinfo, testresult, devinfo)

  def update_unless_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_unless_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  // Sustains: the formula is unfolded to fma2 & (fma1 -> weak next of the formula)

  def sustains_pred(phi: Expr, devinfo: Devinfo) = phi.sustainsp

  /**
   * Example with fma1 = p and fma2 = q: the formula becomes q & (p -> wnx(phi)), with phi being
   * the whole sustains formula. q must hold now, and the formula recurs in the next state only
   * when p holds.
   */
  def modify_sustains_fun(phi: Expr, restseq: Seq, devinfo: Devinfo) =
    List(mkcon(phi.fma2, mkimp(phi.fma1, ExprConstrs.mkwnx(phi))))

  /**
   * Right-side test for sustains formulas selected by rulearg.
   */
  def sustains_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(sustains_pred)(seq, goalinfo, devinfo, rulearg)

  def sustains_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(sustains_pred)(seq, goalinfo, devinfo, rulearg)

  def sustains_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(sustains_pred)(seq, goalinfo, devinfo)

  def sustains_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(sustains_pred)(seq, goalinfo, devinfo)

  /**
   * Both sustains rules reuse modify_sustains_fun through the nosplit builders.
   */
  def sustains_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("sustains right", modify_sustains_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  def sustains_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("sustains left", modify_sustains_fun)(seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * The argument-free sustains rule combines sustains_pred with sustains_r_rule_arg.
   */
  def sustains_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("sustains right", sustains_pred, sustains_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def sustains_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("sustains left", sustains_pred, sustains_l_rule_arg)(seq, goalinfo, testresult, devinfo)

  /**
   * Same generic update as for the other operators. Sustains needs no special bookkeeping after
   * unfolding.
   */
  def update_sustains_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_sustains_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)

}
