package kiv.parser

/**
 * A block of operation declarations of a data ASM together with the labeled assertions written
 * with them.
 */
case class PreASMDeclsWithAssertions(preASMDecls: List[PreASMDeclaration], preLabAssertions: List[PreLabAssertion])
  extends ExtractPreExprs with ExtractTokens {
  def getAllPreExprs: List[PreExpr] = preASMDecls.flatMap(_.getAllPreExprs) ++ preLabAssertions.flatMap(_.getAllPreExprs)
  def progTokens: List[StringAndLocation] = preASMDecls.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = preASMDecls.flatMap(_.labelTokens) ::: preLabAssertions.flatMap(_.labelTokens)
  def keywordTokens: List[StringAndLocation] = preASMDecls.flatMap(_.keywordTokens)
}
