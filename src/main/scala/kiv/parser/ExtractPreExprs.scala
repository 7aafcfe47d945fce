package kiv.parser

/**
 * Parse structures that hold expressions: getAllPreExprs lists the pre-expressions that type
 * inference must resolve, in source order.
 */
trait ExtractPreExprs {
  def getAllPreExprs: List[PreExpr]
}
