/*
 * Gathers the Xov values of a call's arguments into vl, taking value parameters first, then var
 * parameters, then out parameters.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Primitive._

trait VarsApl { this : Apl =>

  def vrs(vl : List[Xov]) : List[Xov] = 
    adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), aoutparams, 
	      adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), avarparams, 
			adjoinmap((x: PExpr, v: List[Xov]) => x.vrs(v), avalueparams, vl)))

}
