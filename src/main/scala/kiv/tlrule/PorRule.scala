/*
 * Defines sequent rules that unfold a two-branch statement (prog1, prog2) at the head of a
 * temporal-logic program formula. There are four families, or* and or, each in a merging and a
 * splitting form, and each works on either sequent side. In every family a predicate picks the
 * formulas, a modify function rewrites the chosen one, and the test, rule_arg, rule and update
 * entries hand these to the RuleGenerator or TLRuleGenerator helpers. Merging forms turn the two
 * branch variants into one disjunction; splitting forms return both variants as separate formulas.
 */
package kiv.tlrule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.rule._
import kiv.tlrule.TLRuleGenerator._
import kiv.util.Basicfuns._
import kiv.expr.Exprfuns._

object PorRule {

  //--------------------------- or* rule
def tl_itlpor_pred(leftp : Boolean) : ((Expr, Devinfo) => Boolean) = (phi, devinfo) =>
      // In the non-split form the left side takes only formulas without varprogexprp and the right
      // side only formulas with it. For example, leftp = true and varprogexprp = false gives true
      // != false, so the left rule may fire if the leading statement also passes itlporp,
      // evaluated through orl with false.
      leftp != phi.varprogexprp &&  orl(phi.leading_stm_tlphi.itlporp, false)        

/**
 * Fixes leftp to true, the antecedent case; the next line fixes it to false for the succedent.
 */
def tl_itlpor_pred_l(expr : Expr, devinfo : Devinfo) = tl_itlpor_pred(true)(expr, devinfo)
def tl_itlpor_pred_r(expr : Expr, devinfo : Devinfo) = tl_itlpor_pred(false)(expr, devinfo)

def modify_tl_itlpor_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] =
  {
    // phi is rebuilt twice with its leading statement replaced, once by prog1 and once by prog2.
    // Both calls pass the same true flag, so the two copies differ only in the chosen branch.
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1), true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2), true)
    // Joining both variants in one disjunction leaves a single new formula in place of phi, which
    // matches the nosplit generators used below.
    List(mkdis(alpha1, alpha2))
  }

/**
 * The test_arg entries receive an explicit Rulearg; the plain test entries below take none. Both
 * kinds check applicability with the matching side predicate.
 */
def tl_itlpor_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_right(tl_itlpor_pred_r)(seq, goalinfo, devinfo, rulearg)
def tl_itlpor_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_left(tl_itlpor_pred_l)(seq, goalinfo, devinfo, rulearg)

def tl_itlpor_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(tl_itlpor_pred_r)(seq, goalinfo, devinfo)
def tl_itlpor_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(tl_itlpor_pred_l)(seq, goalinfo, devinfo)

/**
 * The rule name string and modify_tl_itlpor_fun go to the nosplit generator; the left entry
 * differs only in its name and generator side.
 */
def tl_itlpor_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_r_rule_arg_nosplit("tl or* right", modify_tl_itlpor_fun)(seq, goalinfo, testresult, devinfo, rulearg)
def tl_itlpor_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_l_rule_arg_nosplit("tl or* left", modify_tl_itlpor_fun)(seq, goalinfo, testresult, devinfo, rulearg)

/**
 * The rule entry passes the predicate together with the rule_arg entry, so the generator applies
 * the modify function only to a formula the predicate accepts.
 */
def tl_itlpor_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_right("tl or* right", tl_itlpor_pred_r, tl_itlpor_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
def tl_itlpor_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_left("tl or* left", tl_itlpor_pred_l, tl_itlpor_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

/**
 * Goal information after the rule is computed entirely by the generic update; the or* rules keep
 * no extra state of their own.
 */
def update_tl_itlpor_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

def update_tl_itlpor_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

//---------------------- split or* rule

def tl_itlpor_split_pred(leftp : Boolean) : ((Expr, Devinfo) => Boolean) = (phi, devinfo) =>
      // The split predicate reverses the side test: the left side now needs varprogexprp and the
      // right side must lack it. So for any formula and side, exactly one of the or* and split or*
      // predicates can hold.
      leftp == phi.varprogexprp &&  orl(phi.leading_stm_tlphi.itlporp, false)

def tl_itlpor_split_pred_l(expr : Expr, devinfo : Devinfo) = tl_itlpor_split_pred(true)(expr, devinfo)
def tl_itlpor_split_pred_r(expr : Expr, devinfo : Devinfo) = tl_itlpor_split_pred(false)(expr, devinfo)

def modify_tl_itlpor_split_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] =
  {
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1), true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2), true)
    // Unlike the merging form, the two variants are returned as two list elements rather than
    // joined by mkdis.
    List(alpha1, alpha2)
  }

/**
 * Same test wiring as or*, but with the split predicates.
 */
def tl_itlpor_split_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_right(tl_itlpor_split_pred_r)(seq, goalinfo, devinfo, rulearg)
def tl_itlpor_split_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_left(tl_itlpor_split_pred_l)(seq, goalinfo, devinfo, rulearg)

def tl_itlpor_split_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(tl_itlpor_split_pred_r)(seq, goalinfo, devinfo)
def tl_itlpor_split_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(tl_itlpor_split_pred_l)(seq, goalinfo, devinfo)

/**
 * The split entries pass the two-element list from modify_tl_itlpor_split_fun to the same nosplit
 * generators used by or*. Only the rule names "tl or* split right" and "tl or* split left" set
 * them apart.
 */
def tl_itlpor_split_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_r_rule_arg_nosplit("tl or* split right", modify_tl_itlpor_split_fun)(seq, goalinfo, testresult, devinfo, rulearg)
def tl_itlpor_split_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_l_rule_arg_nosplit("tl or* split left", modify_tl_itlpor_split_fun)(seq, goalinfo, testresult, devinfo, rulearg)

def tl_itlpor_split_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_right("tl or* split right", tl_itlpor_split_pred_r, tl_itlpor_split_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
def tl_itlpor_split_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_left("tl or* split left", tl_itlpor_split_pred_l, tl_itlpor_split_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

/**
 * The split rules also rely on the generic update alone.
 */
def update_tl_itlpor_split_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

def update_tl_itlpor_split_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

//------------------------------ or rule
def tl_por_pred(leftp : Boolean) : ((Expr, Devinfo) => Boolean) = (phi, devinfo) =>
      // Same side test as the non-split or*, but the leading statement must pass porp instead of
      // itlporp.
      leftp != phi.varprogexprp &&  orl(phi.leading_stm_tlphi.porp, false)        

def tl_por_pred_l(expr : Expr, devinfo : Devinfo) = tl_por_pred(true)(expr, devinfo)
def tl_por_pred_r(expr : Expr, devinfo : Devinfo) = tl_por_pred(false)(expr, devinfo)

// each branch gets a leading skip, so the premise takes a step
def modify_tl_por_fun(phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult =
  {
    val porstm = phi.leading_stm_tlphi
    // Comp(Skip, prog1) puts the skip in front of the branch; prog2 below gets the same wrapping.
    // The replacement is made with the true flag, as in the or* rules.
    val alpha1 = phi.repl_leading_stm_phi(Some(Comp(Skip, porstm.prog1)), true)
    val alpha2 = phi.repl_leading_stm_phi(Some(Comp(Skip, porstm.prog2)), true)
    // A single TLPremise carries the disjunction with the flags true and false; the other two
    // fields of the TlRuleResult are empty lists.
    TlRuleResult(List(TLPremise(mkdis(alpha1, alpha2), true, false)), List(), List())
  }

def tl_por_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_right(tl_por_pred_r)(seq, goalinfo, devinfo, rulearg)
def tl_por_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_left(tl_por_pred_l)(seq, goalinfo, devinfo, rulearg)

def tl_por_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(tl_por_pred_r)(seq, goalinfo, devinfo)
def tl_por_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(tl_por_pred_l)(seq, goalinfo, devinfo)

/**
 * The or rule uses gen_tlrule_arg from TLRuleGenerator, since modify_tl_por_fun also takes a
 * Goalinfo and returns a TlRuleResult. The left entry passes the same function and true flag; only
 * the rule name differs.
 */
def tl_por_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = gen_tlrule_arg("tl or right", modify_tl_por_fun, true)(seq, goalinfo, testresult, devinfo, rulearg)
def tl_por_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = gen_tlrule_arg("tl or left", modify_tl_por_fun, true)(seq, goalinfo, testresult, devinfo, rulearg)

/**
 * As with or*, the rule entry pairs the side predicate with its rule_arg entry.
 */
def tl_por_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_right("tl or right", tl_por_pred_r, tl_por_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
def tl_por_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_left("tl or left", tl_por_pred_l, tl_por_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

/**
 * Update of goal information is delegated unchanged to the generic update.
 */
def update_tl_por_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

def update_tl_por_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

//---------------------- split or rule

def tl_por_split_pred(leftp : Boolean) : ((Expr, Devinfo) => Boolean) = (phi, devinfo) =>
      // Reversed side test, as in split or*, combined with porp.
      leftp == phi.varprogexprp &&  orl(phi.leading_stm_tlphi.porp, false)

def tl_por_split_pred_l(expr : Expr, devinfo : Devinfo) = tl_por_split_pred(true)(expr, devinfo)
def tl_por_split_pred_r(expr : Expr, devinfo : Devinfo) = tl_por_split_pred(false)(expr, devinfo)

def modify_tl_por_split_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] =
  {
    // Unlike modify_tl_por_fun, no Skip is put before the branches here; each branch replaces the
    // leading statement directly.
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1), true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2), true)
    // Both variants are returned separately, one per list element.
    List(alpha1, alpha2)
  }

def tl_por_split_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_right(tl_por_split_pred_r)(seq, goalinfo, devinfo, rulearg)
def tl_por_split_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_left(tl_por_split_pred_l)(seq, goalinfo, devinfo, rulearg)

def tl_por_split_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(tl_por_split_pred_r)(seq, goalinfo, devinfo)
def tl_por_split_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(tl_por_split_pred_l)(seq, goalinfo, devinfo)

/**
 * The split or rule goes through the RuleGenerator nosplit helpers, not gen_tlrule_arg, because
 * its modify function returns a plain List[Expr].
 */
def tl_por_split_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_r_rule_arg_nosplit("tl or split right", modify_tl_por_split_fun)(seq, goalinfo, testresult, devinfo, rulearg)
def tl_por_split_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = RuleGenerator.gen_l_rule_arg_nosplit("tl or split left", modify_tl_por_split_fun)(seq, goalinfo, testresult, devinfo, rulearg)

/**
 * The rule entries pass the split or predicates and the split rule_arg entries, named "tl or split
 * right" and "tl or split left".
 */
def tl_por_split_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_right("tl or split right", tl_por_split_pred_r, tl_por_split_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
def tl_por_split_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = RuleGenerator.gen_rule_left("tl or split left", tl_por_split_pred_l, tl_por_split_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

/**
 * The split or rules also keep no state of their own and rely on the generic update.
 */
def update_tl_por_split_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

def update_tl_por_split_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

}
