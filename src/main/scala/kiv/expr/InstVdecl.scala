/*
 * Instantiates the initial term of a variable declaration with tlinst, and leaves random
 * declarations untouched. The declaration is returned as it is when its term is unchanged by
 * reference.
 */
package kiv.expr

import kiv.prog._

trait InstVdecl {
  self: Vdecl =>
  def tlinst_vdeclterm(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Vdecl = self match {
    case v@ Vardecl(vari, term) => {
      val strm = term.tlinst(vs, subst, tysubst, selp)
      if (term eq strm) v
      else Vardecl(vari: Xov, strm.asInstanceOf[PExpr])
    }
    case r @ Rvardecl(vari) => r

  }

}
