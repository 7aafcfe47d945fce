/*
 * Removes annotations from an application's non-expression parts, returning this same object when
 * no part was rebuilt.
 */
package kiv.prog

import kiv.expr.{PAp, PExpr}

trait RemoveAnnotationsPAp {
  self: PAp =>
  def rmAnnotations: PExpr = {
		val spfct = if (self.pfct.exprp) self.pfct else self.pfct.rmAnnotations
		val sptermlist = self.ptermlist map (pex => if (pex.exprp) pex else pex.rmAnnotations)
		if((spfct eq self.pfct) && (sptermlist eq self.ptermlist)) this else PAp(spfct,sptermlist)
  }
}
