package kiv.parser

/**
 * A labeled program. It is built internally only, never by the parser.
 */
case class PreLabeled(label: StringAndLocation, optProg: Option[PrePExpr]) extends PreProg {
  override def locations: List[Location] = label.loc :: optProg.toList.flatMap(_.locations)
  def progTokens: List[StringAndLocation] = optProg.toList.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = PreLabelDef(label) :: optProg.toList.flatMap(_.labelTokens)
}
