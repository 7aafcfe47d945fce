/*
 * Parsed interface operation that carries only keyword tokens and no expressions.
 */
package kiv.parser

case class PreInterfaceOperation(override val keywordTokens: List[StringAndLocation]) extends PreASMOperationType {
  def getAllPreExprs: List[PreExpr] = List()
}
