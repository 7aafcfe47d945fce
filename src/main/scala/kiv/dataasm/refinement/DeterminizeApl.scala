/*
 * Determinizes a call's value and var parameters, keeps the output parameters, and returns the
 * original list when neither parameter list changed.
 */
package kiv.dataasm.refinement

import kiv.prog.Apl
import kiv.expr._
import kiv.util.Primitive

trait DeterminizeApl { self : Apl =>

  def dtrminize : Apl = {
    val svalp = Primitive.smapcar((pexp : PExpr) => pexp.dtrminize, this.avalueparams)
    val svarp = Primitive.smapcar((exp:Expr) => exp.dtrminize, this.avarparams)
    if((this.avalueparams eq svalp) && (this.avarparams eq svarp)) this
    else Apl(svalp, svarp, this.aoutparams)
  }

}
