/*
 * Rule argument pairing an integer with a boolean; it is its own pattern form and hands printing
 * to the printer environment.
 */
package kiv.rule

import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Intboolarg(override val intboolint : Int, override val intboolbool : Boolean) extends Rulearg with PatRulearg with PrePatRulearg
{ def toPatRulearg = this
  override def intboolargp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_intboolarg(container, pos, this) }
