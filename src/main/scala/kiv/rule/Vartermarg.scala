package kiv.rule

import kiv.expr._
import kiv.printer._

case class Vartermarg(override val thevar:Xov, override val theterm:Expr) extends Rulearg
//class for variable plus term argument from rules
{
override def vartermargp = true

/**
 * Sends this argument to the Prepenv handler for a variable plus a term, passing container and pos
 * through.
 */
override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_vartermarg(container, pos, this)

} // Vartermarg
