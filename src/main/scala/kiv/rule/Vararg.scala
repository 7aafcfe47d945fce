package kiv.rule

import kiv.expr._
import kiv.printer._

//Basic rule arguments.

case class Vararg(override val thevar:Xov) extends Rulearg
//class for variable arguments from rules
{
override def varargp = true

/**
 * Sends this argument to the Prepenv handler for variables, passing container and pos through.
 */
override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_vararg(container, pos, this)

} // Vararg
