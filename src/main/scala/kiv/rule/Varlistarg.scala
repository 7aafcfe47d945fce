/*
 * Wraps a list of Xov variables as a rule argument; prep hands it to Prepenv's matching handler.
 */
package kiv.rule

import kiv.expr._
import kiv.printer._

case class Varlistarg(override val thevarlist:List[Xov]) extends Rulearg
                                   {override def varlistargp = true
                                    override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_varlistarg(container,pos,this)}
