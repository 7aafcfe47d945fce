/*
 * Application node that AnyPreAp builds when the function or an argument is not an expression;
 * each token query lists the function's tokens first, then each argument's in order.
 */
package kiv.parser

case class PrePAp(pfct:PrePExpr, ptermlist:List[PrePExpr])
  extends PrePExpr with PrePApExtractFct {

  // Token and label collection methods
  override def progTokens = pfct.progTokens ::: ptermlist.flatMap(_.progTokens)
  override def labelTokens = pfct.labelTokens:::ptermlist.flatMap(_.labelTokens)
  override def keywordTokens = pfct.keywordTokens:::ptermlist.flatMap(_.keywordTokens)
}
