/*
 * Pairs a parsed expression with a name and its source position; the name's location comes before
 * the expression's locations.
 */
package kiv.parser

case class NamedPreExpr(name: StringAndLocation, expr: PreExpr) extends SourceLocation {
  override def locations = name.loc :: expr.locations
}
