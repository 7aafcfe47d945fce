/*
 * Pairs a formula position with a nested rule argument; prep hands the whole pair to Prepenv's
 * matching handler.
 */
package kiv.rule

import kiv.printer._

case class Fmaposargarg(override val thefmapos:Fmapos,override val therulearg:Rulearg) extends Rulearg
                                   {override def fmaposargargp = true
                                    override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_fmaposargarg(container,pos,this)}
