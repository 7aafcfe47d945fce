/*
 * Strips numexpr wrappers from a procedure's actual parameters by mapping remnumexpr over the
 * value and variable parameters, and passes the output parameters through untouched.
 */
package kiv.expr

import kiv.prog.Apl
import kiv.util.Primitive.smapcar

trait RemnumexprApl {this: Apl =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Apl =
  { val svalp = smapcar(({(x:PExpr) => x.remnumexpr}), avalueparams)
    val svarp = smapcar(({(x:Expr) => x.remnumexpr}), avarparams)
    // This is kept when both mapped lists are the original list objects, so an unchanged parameter
    // list is shared.
    if((avalueparams eq svalp) && (avarparams eq svarp)) this
    else Apl(svalp,svarp,aoutparams)
  }

/* -----------------------------------End------------------------------------------------------*/

}
