package kiv.expr

import kiv.instantiation.Instlist

/**
 * Applies the substitution to the values of both maps while keeping their keys, and always returns
 * a new Instlist.
 */
trait TypeSubstInstlist {self : Instlist =>
  def tysubst(tysub : Map[TyOv, Type]) : Instlist =
    Instlist(subst.transform((k, v) => v.tysubst(tysub)),
      self.tysubst.transform((k, v) => v.tysubst(tysub)))
}
