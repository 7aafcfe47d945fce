package kiv.parser

/**
 * forall vl with expr do prog; optrgfair is the fairness flag of the rely-guarantee variant.
 * forallToken is null for a forall that was not written in the source.
 */
case class PreForall(vl: PreVl, expr: PreExpr, prog: PrePExpr, optrgfair: Option[Boolean], forallToken: StringAndLocation) extends PreProg {
  private def tokens: List[StringAndLocation] = if (forallToken == null) Nil else List(forallToken)
  override def locations: List[Location] = tokens.map(_.loc) ::: vl.locations ::: expr.locations ::: prog.locations
  def progTokens: List[StringAndLocation] = tokens ::: expr.progTokens ::: prog.progTokens
  def labelTokens: List[PreLabelToken] = expr.labelTokens ::: prog.labelTokens
}
