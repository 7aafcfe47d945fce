package kiv.expr

import kiv.proof.Seq

/**
 * Substitutes every antecedent and succedent formula and always builds a new sequent. typesubst
 * avoids this for an empty map.
 */
trait TypeSubstSeq{ self : Seq =>

  def typesubst(tysub : Map[TyOv, Type]) : Seq =
    if(tysub.isEmpty) this else tysubst(tysub)

  def tysubst(tysub : Map[TyOv, Type]) : Seq = new Seq( ant.map(_.tysubst(tysub)), suc.map(_.tysubst(tysub)))
}
