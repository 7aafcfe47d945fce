package kiv.expr

import kiv.signature.GlobalSig

/**
 * Type substitution for single variables. If the substituted type is the same object, the variable
 * itself comes back. Otherwise a variable with the same symbol and flexibility is built, and the
 * entry returned by GlobalSig.add_cached_entry is used in its place.
 */
trait TypeSubstXov{ self : Xov =>

  /******** Type Substitution. ********/
  def tysubst_xov(tysub : Map[TyOv, Type]) : Xov = {
    val ty = typ
    val rty = ty.tysubst(tysub)
    if(rty eq ty) self else {
      val newxov = Xov(xovsym, rty, flexiblep)
      val newxov1 = GlobalSig.add_cached_entry(newxov)
      newxov1
    }
  }
  def typesubst_xov(tysub : Map[TyOv, Type]) : Xov = if(tysub.isEmpty) this else tysubst_xov(tysub)
}
