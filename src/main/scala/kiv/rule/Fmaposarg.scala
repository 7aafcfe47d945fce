/*
 * Wraps one Fmapos as a rule argument that can be used directly as a pattern argument.
 */
package kiv.rule

import kiv.parser._
import kiv.printer._
import kiv.mvmatch.PatRulearg

case class Fmaposarg(override val thefmapos:Fmapos) extends Rulearg with PatRulearg with PrePatRulearg
                                   {def toPatRulearg = this
                                    override def fmaposargp = true
                                    override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_fmaposarg(container,pos,this)}
