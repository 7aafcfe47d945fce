/*
 * List helpers for type substitution and matching. The substitution functions map each element's
 * own tysubst over a list with Primitive.smapcar. The matcher passes the accumulated variable and
 * binding lists through Type.tymatch, one pair at a time.
 */
package kiv.expr

import kiv.util._

object TypeSubst {
  /**
   * Walks patterns and types in step, handing each match's extended tyvs/tyts to the next pair.
   * The first None ends the whole match, and an empty pattern list returns whatever has been
   * gathered so far.
   */
  @scala.annotation.tailrec
  def tymatch_list(typats: List[Type], tys : List[Type], tyvs : List[TyOv], tyts : List[Type]) : Option[(List[TyOv], List[Type])] =
    if (typats.isEmpty) Some((tyvs, tyts)) else typats.head.tymatch(tys.head, tyvs, tyts) match {
      case None => None
      case Some((tyvs0, tyts0)) => tymatch_list(typats.tail, tys.tail, tyvs0, tyts0)
    }
  /**
   * Starts matching with no bindings, so both result lists only hold variables met in typats.
   */
  def typematch_list(typats: List[Type], tyli : List[Type]) : Option[(List[TyOv], List[Type])] =
    tymatch_list(typats, tyli, Nil, Nil)
  def tysubst_xovlist(xs: List[Xov], tysub : Map[TyOv, Type]) : List[Xov] =
    Primitive.smapcar(((x : Xov) => x.tysubst_xov(tysub)), xs)
  /**
   * Unlike tysubst_xovlist, skips the list walk entirely when the map is empty.
   */
  def typesubst_xovlist(xs: List[Xov], tysub : Map[TyOv, Type]) : List[Xov] = {
    if (tysub.isEmpty) xs else
      Primitive.smapcar(((x : Xov) => x.tysubst_xov(tysub)), xs)
  }
  def typesubst_exprlist(es : List[Expr], tysub : Map[TyOv, Type]) : List[Expr] =
    Primitive.smapcar(((x : Expr) => x.tysubst(tysub)), es)
  def tysubst_typelist(tys : List[Type], tysub : Map[TyOv, Type]) : List[Type] =
    Primitive.smapcar(((x : Type) => x.tysubst(tysub)), tys)
}
