package kiv.expr

import kiv.instantiation.Substlist

/**
 * Substitutes only the terms; the list of substituted variables is kept as it is.
 */
trait TypeSubstSubstlist {self : Substlist =>
  def tysubst(tysub : Map[TyOv, Type]) = new Substlist(suvarlist, sutermlist.map(_.tysubst(tysub)))
}
