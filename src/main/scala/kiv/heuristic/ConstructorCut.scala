package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import RuleHeuristic.apply_first_rule_main

/**
 * Case distinction over the constructors of a variable ("constructor cut") and expansion of
 * variables of tuple sorts into their components ("expand tuple"); the rules' own tests choose
 * the variable.
 */
object ConstructorCut {
  /** The rules read the generated sorts of the unit themselves; nothing to prepare. */
  def init_h_constructor_cut(devinfo: Devinfo): Devinfo = devinfo

  def h_constructor_cut(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("constructor cut", List("constructor cut"), seq, goalinfo, devinfo)

  def init_h_expand_tuples(devinfo: Devinfo): Devinfo = devinfo

  def h_expand_tuples(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("expand tuples", List("expand tuple"), seq, goalinfo, devinfo)
}
