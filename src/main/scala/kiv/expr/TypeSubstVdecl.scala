package kiv.expr

import kiv.prog._

/**
 * Substitutes the declared variable and, for initialised declarations, the initial term. It always
 * builds a new declaration.
 */
trait TypeSubstVdecl { self : Vdecl =>
  def tysubst(tysub : Map[TyOv, Type]) : Vdecl = self match {
    case Vardecl(vari, term) => 
      Vardecl(vari.tysubst_xov(tysub), term.tysubst(tysub))
    case Rvardecl(vari) => Rvardecl(vari.tysubst_xov(tysub))
  }
}
