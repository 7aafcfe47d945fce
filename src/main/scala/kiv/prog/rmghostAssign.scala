/*
 * Strips ghost code from a single assignment, returning Nil when it is dropped and a one-element
 * list otherwise. An assignment to a ghost variable disappears, an Rasg is kept, and a Casg is
 * kept only if its term is ghost-free. An Asg has its right side cleaned, and that side must then
 * be ghost-free.
 */
package kiv.prog

import kiv.util.Typeerror
import kiv.expr.Xov
import kiv.util.Primitive._
import kiv.printer.Prettyprint._

trait rmghostAssign { self: Assign =>

  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): List[Assign] = {
    if (ghostvars.contains(vari)) Nil
    else self match {

      case Rasg(_) => List(self)

      case Casg(_,casgter)
         if !disjoint_eq(casgter.vars,ghostvars) => {
        val is = detintersection_eq(casgter.vars,ghostvars)
        throw Typeerror (xformat ("rmGhost: Chooseterm ~A assigned to ~A contains ghost variables ~{~A~^, ~}", term,vari,is))
      }

      case Casg(_,_) => List(self)

      case Asg(vari,ter) => {
        val ster = ter.rmGhost (ghostvars, rmGhostProcTypes)
        if (!disjoint_eq(ster.vars,ghostvars)) {
          val is = detintersection_eq(ster.vars,ghostvars)
          throw Typeerror (xformat ("rmGhost: Term ~A assigned to ~A contains ghost variables ~{~A~^, ~}", term,vari,is))
        }
        ;
        // Reusing self for an unchanged term lets callers detect no change by reference.
        val assign1 = if (ter eq ster) self else Asg(vari,ster)
        List(assign1)
      }
    }
  }
}
