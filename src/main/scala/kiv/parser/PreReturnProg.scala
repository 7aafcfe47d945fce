package kiv.parser

/**
 * return [label] [expr]: the label refers to an annotation of the enclosing program.
 */
case class PreReturnProg(optlabel: Option[StringAndLocation], optreturnexpr: Option[PrePExpr]) extends PreProg {
  override def locations: List[Location] = optlabel.map(_.loc).toList ::: optreturnexpr.toList.flatMap(_.locations)
  def progTokens: List[StringAndLocation] = optreturnexpr.toList.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = optlabel.toList.map(PreLabelRef) ::: optreturnexpr.toList.flatMap(_.labelTokens)
}
