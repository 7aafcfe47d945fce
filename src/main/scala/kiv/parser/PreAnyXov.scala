package kiv.parser

/**
 * A variable in a parse: a known variable (PreXov) or a variable whose type is to be inferred
 * (PrePolyXov). optpretype is the type written with the variable, if any.
 */
trait PreAnyXov extends PreExpr {
  def xovsym: Symbol
  def xovloc: Location
  def optpretype: Option[PreType]
}
