package kiv.parser

/**
 * A block of operation declarations of an automaton together with its labeled invariants.
 */
case class PreAutomatonDeclsWithAssertions(preAutomatonDecls: List[PreAutomatonDeclaration], preLabInvariants: List[PreLabExpr])
  extends ExtractPreExprs with ExtractTokens {
  def getAllPreExprs: List[PreExpr] = preAutomatonDecls.flatMap(_.getAllPreExprs)
  def progTokens: List[StringAndLocation] = preAutomatonDecls.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = preAutomatonDecls.flatMap(_.labelTokens) ::: preLabInvariants.flatMap(_.labelTokens)
  def keywordTokens: List[StringAndLocation] = preAutomatonDecls.flatMap(_.keywordTokens)
}
