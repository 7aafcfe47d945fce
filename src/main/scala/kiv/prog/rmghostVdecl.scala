/*
 * Strips ghost code from one variable declaration. The declaration of a ghost variable yields an
 * empty list, and one with rvardeclp set is kept. Any other has its term cleaned, and the term
 * must then be ghost-free.
 */
package kiv.prog

import kiv.util.Typeerror
import kiv.expr.Xov
import kiv.util.Primitive._
import kiv.printer.Prettyprint._

trait rmghostVdecl { self: Vdecl =>

  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): List[Vdecl] = {
    if (ghostvars.contains(vari)) List()
    else if (rvardeclp) List(self)
    else { val ster = term.rmGhost (ghostvars, rmGhostProcTypes)
           if (!disjoint_eq(ster.vars,ghostvars)) {
             val is = detintersection_eq(ster.vars,ghostvars)
             throw Typeerror (xformat ("rmGhost: Term ~A bound to ~A contains ghost variables ~{~A~^, ~}", term,vari,is))
           };
           val vdecl = if (term eq ster) self else Vardecl(vari,ster)
           List(vdecl)
         }
  }

}
