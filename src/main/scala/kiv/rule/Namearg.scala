/*
 * Wraps a name string as a rule argument that also counts as a pattern argument.
 */
package kiv.rule

import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Namearg(override val thename: String) extends Rulearg with PatRulearg with PrePatRulearg {
  /**
   * No conversion is needed: this object already is a PatRulearg, so it is returned unchanged.
   */
  def toPatRulearg = this
  override def nameargp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_namearg(container, pos, this)
}
