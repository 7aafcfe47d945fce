/*
 * Rule argument holding a list of integers; it answers intsargp true and hands printing to
 * Prepenv.prep_intsarg.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}
import kiv.parser.PrePatRulearg
import kiv.mvmatch.PatRulearg




case class Intsarg(override val theints : List[Int]) extends Rulearg  with PatRulearg  with PrePatRulearg  {
 /**
  * Acts as its own pattern form, so it returns itself unchanged.
  */
 def toPatRulearg : Intsarg =  this

 override def intsargp = true

 override def prep(container:Any, pos:Int, pe : Prepenv) : Prepobj = pe.prep_intsarg(container, pos, this)

}
