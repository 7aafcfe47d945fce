package kiv.expr

import kiv.util._

/**
 * Function and parameter terms are substituted as one list. The method returns this when the list
 * is unchanged; otherwise it rebuilds with the head as function and the tail as parameters.
 */
trait TypeSubstPAp{ self : PAp =>
  def typesubst(tysub : Map[TyOv, Type]) : PAp =
    if (tysub.isEmpty) this else tysubst(tysub)

  def tysubst(tysub : Map[TyOv, Type]) : PAp = {
    val exprli = pfct :: ptermlist
    val rexprli = Primitive.smapcar(((x : PExpr) => x.tysubst(tysub)), exprli)
    if(exprli eq rexprli) this else PAp(rexprli.head, rexprli.tail)
  }
}
