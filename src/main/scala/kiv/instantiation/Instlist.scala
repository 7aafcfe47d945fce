package kiv.instantiation

import kiv.expr._
import kiv.util.KivType

/**
 * An instantiation: terms for variables (subst) and types for type variables (tysubst).
 */
case class Instlist(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]) extends KivType
    with InstInstlist with VarsInstlist with OldvarsInstlist with TypeSubstInstlist {

  /** The instantiated variables. */
  def instvarlist: List[Xov] = subst.keys.toList

  /**
   * The term part as substitution; variables and their terms at the same positions.
   */
  def to_substlist(): Substlist = {
    val pairs = subst.toList
    Substlist(pairs.map(_._1), pairs.map(_._2))
  }

  /** True when neither a variable nor a type variable is instantiated. */
  def isEmpty: Boolean = subst.isEmpty && tysubst.isEmpty
}
