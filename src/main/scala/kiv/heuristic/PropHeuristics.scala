package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import RuleHeuristic.apply_first_rule

/**
 * Heuristics for propositional and quantifier reasoning, each applying the first applicable of
 * its rules.
 */
object PropHeuristics {

  val closing_rules = List("axiom", "false left", "true right", "reflexivity right")
  val nonsplitting_rules = List("conjunction left", "disjunction right", "implication right", "negation left", "negation right")
  val splitting_rules = List("disjunction left", "conjunction right", "implication left", "equivalence left", "equivalence right")
  val skolem_rules = List("all right", "exists left")
  val inst_rules = List("all left", "exists right")

  def h_close_axiom(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("close axiom", closing_rules, seq, goalinfo, devinfo)

  def h_rotate_propnonsplit(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("prop nonsplit rotate", nonsplitting_rules, seq, goalinfo, devinfo)

  def h_rotate_propsplit(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("prop split rotate", splitting_rules, seq, goalinfo, devinfo)

  /** Removes the quantifiers that need no instance (new variables): all right, exists left. */
  def h_quantdiscard(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("quant discard", skolem_rules, seq, goalinfo, devinfo)

  /** Removes the quantifiers that need no instance, then splits propositionally. */
  def h_quantsplit(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("quant split", skolem_rules ::: nonsplitting_rules ::: splitting_rules, seq, goalinfo, devinfo)

  /** Instantiates a quantifier: all left, exists right. */
  def h_quantinst(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("quant inst", inst_rules, seq, goalinfo, devinfo)

  def h_axiom(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("axiom", List("axiom"), seq, goalinfo, devinfo)

  def h_prop_simplification(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("prop simplification", List("prop simplification"), seq, goalinfo, devinfo)

  def h_subst_equation(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("subst equation", List("subst equation"), seq, goalinfo, devinfo)

  def h_prop_split(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("prop split", splitting_rules, seq, goalinfo, devinfo)

  def h_basic_smart_case_distinction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("smart basic case distinction", List("case distinction"), seq, goalinfo, devinfo)

  /** Removes any quantifier: first those that need no instance, then by instantiation. */
  def h_anyquantdiscard(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule("discard quantifier", skolem_rules ::: inst_rules, seq, goalinfo, devinfo)
}
