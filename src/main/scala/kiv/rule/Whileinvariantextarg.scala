/*
 * Rule argument with the same fields as Whileinvariantarg plus an assumption formula,
 * theassumefma. It answers true to whileinvariantextargp and is printed through the Prepenv.
 */
package kiv.rule

import kiv.expr.{Expr, ExceptionSpecification}

case class Whileinvariantextarg(override val thefma: Expr,override val thefmapos: Fmapos,
                                override val whileboundopt : Option[Expr], override val whileexceptionspecs : List[ExceptionSpecification], override val theassumefma : Expr) extends Rulearg
{
  override def whileinvariantextargp = true
  override def prep(container:Any, pos:Int,pe:kiv.printer.Prepenv) = pe.prep_whileinvariantextarg(container, pos, this)
}
