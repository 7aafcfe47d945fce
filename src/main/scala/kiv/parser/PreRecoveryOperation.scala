/*
 * Parsed recovery operation; its condition is its only expression.
 */
package kiv.parser

case class PreRecoveryOperation(condition: PreExpr, override val keywordTokens: List[StringAndLocation]) extends PreASMOperationType {
  override def getAllPreExprs: List[PreExpr] = List(condition)
}
