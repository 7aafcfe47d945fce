/*
 * Parsed initialization operation; its condition is its only expression.
 */
package kiv.parser

case class PreInitializationOperation(condition: PreExpr, override val keywordTokens: List[StringAndLocation]) extends PreASMOperationType {
  override def getAllPreExprs: List[PreExpr] = List(condition)
}
