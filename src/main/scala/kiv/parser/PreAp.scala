/*
 * Parse node for applying a function expression to a list of argument expressions.
 */
package kiv.parser

case class PreAp(fct: PreExpr, termlist: List[PreExpr]) extends PreExpr {
  override def locations = fct.locations ++ termlist.flatMap(_.locations)
  /**
   * The result type is read from the function part's type through its typ member, so the arguments
   * play no part in it.
   */
  override def typ = fct.typ.typ
  /**
   * Program tokens are those of the function part followed by those of each argument, in order.
   */
  override def progTokens = fct.progTokens ::: termlist.flatMap(_.progTokens)
}
