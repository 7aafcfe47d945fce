/*
 * Parsed internal operation; its expressions are the runsWhen condition followed by the optional
 * thread id.
 */
package kiv.parser

case class PreInternalOperation(runsWhen: PreExpr, threadid: Option[PreExpr], override val keywordTokens: List[StringAndLocation]) extends PreASMOperationType {
  override def getAllPreExprs: List[PreExpr] = runsWhen::threadid.toList
}
