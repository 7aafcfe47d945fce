/*
 * Pairs substitution variables with their terms, exposing their joint source locations and all of
 * them as pre-expressions.
 */
package kiv.parser

import kiv.util._

case class PreSubstlist(vars: List[PreAnyXov], terms: List[PreExpr]) extends KivType with SourceLocation with ExtractPreExprs
{
  override def locations:List[Location] = (for(x<-vars) yield x.asInstanceOf[SourceLocation].locations).flatten ++ (for(x<-terms) yield x.locations).flatten
  def getAllPreExprs: List[PreExpr] = vars ++ terms
}
