/*
 * Wraps a list of Fmapos as a rule argument, printed through Prepenv.
 */
package kiv.rule 

import kiv.printer.{Prepenv, Prepobj}
import kiv.mvmatch._
import kiv.parser.PrePatRulearg

case class Fmaposlistarg(override val thefmaposlist : List[Fmapos]) extends Rulearg with PatRulearg with PrePatRulearg{
  override def fmaposlistargp = true
  /**
   * Already its own pattern form, so it returns itself unchanged.
   */
  def toPatRulearg = this
  override def prep(container:Any,pos:Int,pe : Prepenv) : Prepobj =
    pe.prep_fmaposlistarg(container,pos,this)


}
