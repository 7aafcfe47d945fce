/*
 * Parsed match program. It reports the match keyword, then the matched expression, then each case,
 * in source order.
 */
package kiv.parser

/**
 * match matchVar with cases.
 */
case class PreMatchProg(matchVar: PreExpr, cases: List[PreMatchCase], matchToken: StringAndLocation) extends PreProg {
  override def locations: List[Location] = matchToken.loc :: matchVar.locations ::: cases.flatMap(_.locations)
  def progTokens: List[StringAndLocation] = matchToken :: matchVar.progTokens ::: cases.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = matchVar.labelTokens ::: cases.flatMap(_.labelTokens)
}
