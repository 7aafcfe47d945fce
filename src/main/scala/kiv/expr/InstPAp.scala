/*
 * Instantiates a program-expression application by instantiating its function and each argument
 * with tlinst. The node is returned as it is when both come back as the same references.
 */
package kiv.expr

import kiv.util.Primitive

trait InstPAp {
  self: PAp =>
  //instantiates function and arguments; returns this if nothing changed
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): PExpr = self match {
    case pap@ PAp(pfct, args) => {
      val spfct = pfct.tlinst(vs, subst, tysubst, selp)
      val sargs = Primitive.smapcar((arg: PExpr) => arg.tlinst(vs, subst, tysubst, selp), args)
      if ((pfct eq spfct) && (args eq sargs)) pap
      else PAp(spfct, sargs)
    }
  }

}
