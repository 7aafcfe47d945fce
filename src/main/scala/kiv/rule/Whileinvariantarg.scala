/*
 * Rule argument for a while invariant: a formula, its position, an optional bound and exception
 * specifications, all printed through the Prepenv.
 */
package kiv.rule

import kiv.expr.{Expr, ExceptionSpecification}

case class Whileinvariantarg(override val thefma: Expr,override val thefmapos: Fmapos,
                         override val whileboundopt : Option[Expr], override val whileexceptionspecs : List[ExceptionSpecification]) extends Rulearg
{
  override def whileinvariantargp = true
  override def prep(container:Any, pos:Int,pe:kiv.printer.Prepenv) = pe.prep_whileinvariantarg(container, pos, this)
}
