package kiv.parser

/**
 * An annotated program: optional label (a label definition), optional action, assertions and the
 * optional program that follows.
 */
case class PreAnnotated(optlabel: Option[StringAndLocation], optaction: Option[PreExpr], assertions: PreAssertions,
                        optProg: Option[PrePExpr]) extends PreProg {
  override def locations: List[Location] =
    optlabel.map(_.loc).toList ::: optaction.toList.flatMap(_.locations) ::: assertions.locations ::: optProg.toList.flatMap(_.locations)
  def progTokens: List[StringAndLocation] = optaction.toList.flatMap(_.progTokens) ::: optProg.toList.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] =
    optlabel.toList.map(PreLabelDef) ::: optaction.toList.flatMap(_.labelTokens) ::: optProg.toList.flatMap(_.labelTokens)
}
