/*
 * Linearizes a procedure call's value and var parameter expressions, keeping this Apl when neither
 * mapped list is a new object.
 */
package kiv.dataasm.refinement
import kiv.prog._
import kiv.expr.{Expr, PExpr}
import kiv.util.Primitive._

trait LinearizeApl { self: Apl =>
  def linrize:Apl = {
    val (svalp,svarp) =
      (smapcar((x: PExpr) => x.linrize, avalueparams), smapcar((x: Expr) => x.linrize, avarparams))
    if ((avalueparams eq svalp) && (avarparams eq svarp)) this else Apl(svalp,svarp,aoutparams)
  }
}
