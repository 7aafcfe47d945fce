/*
 * Groups parsed call arguments in three lists; getAllPreExprs flattens each value parameter's
 * inner expressions, then appends var and out parameters.
 */
package kiv.parser
import kiv.util.KivType

case class PreApl(avalueparams: List[PrePExpr], avarparams: List[PreExpr], aoutparams: List[PreExpr]) extends KivType with SourceLocation with ExtractPreExprs {
  def getAllPreExprs = (avalueparams flatMap (_.getAllPreExprs)) ++ avarparams ++ aoutparams
}
