package kiv.spec

import kiv.expr.{Expr, TyOv, Type}
import kiv.util.KivType

/**
 * The image of a (polymorphic) sort under a mapping: the sort's type variables, the types it is
 * mapped to (in which the type variables are instantiated), the restriction (a predicate with one
 * argument per mapped type, true_op if none) and the equality (a predicate with two arguments per
 * mapped type, true_op for plain equality).
 */
case class MappedSort(typevars: List[TyOv], maptypelist: List[Type], restrexpr: Expr, eqexpr: Expr) extends KivType {
  /** neither restricted nor with an equality of its own */
  def isSimple: Boolean = restrexpr.truep && eqexpr.truep
}
