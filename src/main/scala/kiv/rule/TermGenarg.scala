package kiv.rule

import kiv.expr._
import kiv.spec._
import kiv.printer._

case class TermGenarg(override val theterm:Expr, override val thegen:Gen) extends Rulearg
//class for term plus generator argument from rules
{
override def termgenargp = true

/**
 * Sends this argument to the Prepenv handler for a term plus a generator, passing container and
 * pos through.
 */
override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_termgenarg(container, pos, this)

} // TermGenarg
