package kiv.rule

import kiv.expr._
import kiv.printer._

//Compound rule arguments.

case class Termlistarg(override val thetermlist:List[Expr]) extends Rulearg
//class for term list arguments from rules
{
override def termlistargp = true

/**
 * Sends the whole term list to the Prepenv term-list handler as one argument, passing container
 * and pos through.
 */
override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_termlistarg(container, pos, this)

} // Termlistarg
