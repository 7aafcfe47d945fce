/*
 * Strips ghost code from a PAp by applying rmGhost to its function part and to each argument,
 * returning self when all of them are unchanged by reference; okGhost checks each of papexprs.
 */
package kiv.prog

import kiv.expr.{PAp, PExpr, Xov}
import kiv.util.Primitive._

trait rmghostPAp { self: PAp =>

def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
           ): PExpr = {
  val spfct = pfct.rmGhost (ghostvars, rmGhostProcTypes)
  val sptermlist = smapcar ((x: PExpr) => x.rmGhost(ghostvars, rmGhostProcTypes), ptermlist)
  if ((pfct eq spfct) && (ptermlist eq sptermlist))
    self
  else PAp(spfct, sptermlist)
}

  def okGhost(rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): Unit = papexprs.foreach(_.okGhost(rmGhostProcTypes))
}
