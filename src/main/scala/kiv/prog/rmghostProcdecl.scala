/*
 * Builds the ghost-free form of a procedure declaration from the kind recorded for its proc. For a
 * GhostRemovableProc, the declaration takes the reduced proc, the reduced formals and a body
 * cleaned by rmGhost; an unrecorded proc raises a Typeerror.
 */
package kiv.prog

import kiv.expr.Xov
import kiv.util.Typeerror

import kiv.printer.Prettyprint._

trait rmghostProcdecl { self: Procdecl =>

  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): Option [Procdecl] = {
    val optoptfpl = rmGhostProcTypes.get(proc)

    // Pure ghost and pure non-ghost procedures yield no reduced declaration
    optoptfpl match {
      case Some(PureGhostProc) => None
      case Some(PureNonGhostProc) => None
      case Some(GhostRemovableProc(reducedProc, originalFpl, reducedFpl)) => {
        val reducedProg = prog.rmGhost(ghostvars, rmGhostProcTypes)
        Some (Procdecl (reducedProc, reducedFpl, reducedProg))
      }
      case None => throw Typeerror (xformat ("rmghostProcdecl.rmGhost: Could not find a rmGhostProcType procedure for procedure ~A.", procsym))
    }
  }

}
