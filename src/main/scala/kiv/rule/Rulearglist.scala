/*
 * Wraps a list of rule arguments as one Rulearg, so a list can stand wherever a single argument is
 * expected.
 */
package kiv.rule

import kiv.printer._

case class Rulearglist(override val therulearglist:List[Rulearg]) extends Rulearg
//class for rulearg list
{
override def rulearglistp = true

/**
 * Delegates preparation to Prepenv's rule-argument-list handler, passing the container and
 * position unchanged.
 */
override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_rulearglistarg(container, pos, this)

} // Rulearglist
