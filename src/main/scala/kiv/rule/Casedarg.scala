/*
 * Rule argument holding a formula position and a list of integers, which also serves as its own
 * pattern argument.
 */
package kiv.rule

import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Casedarg(override val casedpos: Fmapos, override val casedints: List[Int]) extends Rulearg with PatRulearg with PrePatRulearg {
override def casedargp: Boolean = true
/**
 * Returns itself unchanged, since this class already implements PatRulearg.
 */
def toPatRulearg: Casedarg = this
override def prep(container: Any,pos: Int,pe:Prepenv) : Prepobj = pe.prep_casedarg(container,pos,this)
}
