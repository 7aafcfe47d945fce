package kiv.smt

import kiv.expr._
import kiv.signature.GlobalSig

/**
 * Replaces equalities: every equation lhs = rhs whose sides have a type for which replaceType
 * holds becomes convert(lhs, rhs). Subexpressions are replaced first, so the sides given to
 * convert are already replaced.
 */
class ExtensionalityReplacerHelper(convert: (Expr, Expr) => Expr, replaceType: Type => Boolean) {

  def apply(e: Expr): Expr = ToolBox.replaceHOL(e, replaceEquality)

  private def replaceEquality: PartialFunction[Expr, Expr] = {
    case Ap(InstOp(rawop, _), List(lhs, rhs)) if GlobalSig.eq_rop == rawop && replaceType(lhs.typ) =>
      convert(lhs, rhs)
  }
}
