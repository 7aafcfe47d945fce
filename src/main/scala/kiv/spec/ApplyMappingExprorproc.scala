/*
 * Gives the argument and target types of a mapping target, which is either an expression or a
 * procedure.
 */
package kiv.spec

import kiv.expr.Type
import kiv.module.{Exprorproc, Isexpr, Isproc}
import kiv.util.Primitive._
import kiv.signature.GlobalSig._

trait ApplyMappingExprorproc { this: Exprorproc =>

  /**
   * A procedure takes value then var parameters; an expression that is not a function takes no
   * arguments.
   */
  def argtypelist : List[Type] = this match {
    case Isexpr(expr) => val ty = expr.typ
      if(!ty.funtypep) Nil else copy_list(ty.typelist)
    case Isproc(proc) =>
      (proc.proctype.mvalueparams ::: copy_list(proc.proctype.mvarparams))
  }
  /**
   * A procedure's targets are var parameters, then out parameters, then the result unless it is
   * unit; an expression's target is its result type.
   */
  def tartypelist : List[Type] = this match {
    case Isexpr(expr) => val ty = expr.typ
      List(if(ty.funtypep) ty.typ else ty)
    case Isproc(proc) =>
      (copy_list(proc.proctype.mvarparams) ::: copy_list(proc.proctype.moutparams) :::
        (if(proc.proctype.resulttype == unit_type) Nil else List(proc.proctype.resulttype)))
  }
}
