package kiv.parser

/**
 * An expression with label ranges (the local abstractions of an automaton refinement, lab
 * invariants).
 */
case class PreLabExpr(labranges: List[PreLabelRange], preexpr: PreExpr) extends SourceLocation with ExtractPreExprs {
  override def locations: List[Location] = labranges.flatMap(_.locations) ++ preexpr.locations
  def getAllPreExprs: List[PreExpr] = List(preexpr)
  def labelTokens: List[PreLabelToken] = labranges.flatMap(_.labelTokens)
}
