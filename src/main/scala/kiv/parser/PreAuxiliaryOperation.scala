/*
 * Parsed auxiliary operation; only the optional thread id counts among its expressions.
 */
package kiv.parser

case class PreAuxiliaryOperation(withInvariants: Boolean, invariantNames: List[StringAndLocation], threadid: Option[PreExpr], override val keywordTokens: List[StringAndLocation]) extends PreASMOperationType {
  override def getAllPreExprs: List[PreExpr] = threadid.toList
}
