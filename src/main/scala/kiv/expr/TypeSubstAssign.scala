package kiv.expr

import kiv.prog._

/**
 * Substitutes the assigned variable and, for plain and choose assignments, the right-hand term. It
 * always builds a new assignment.
 */
trait TypeSubstAssign { self : Assign =>
  def tysubst(tysub : Map[TyOv, Type]) : Assign = self match {
    case Asg(vari, term) => 
      Asg(vari.tysubst_xov(tysub), term.tysubst(tysub))
    case Rasg(vari) => Rasg(vari.tysubst_xov(tysub))
    case Casg(vari, chooseterm) => 
      Casg(vari.tysubst_xov(tysub), chooseterm.tysubst(tysub))
  }
}
