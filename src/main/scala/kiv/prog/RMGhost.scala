package kiv.prog

import kiv.expr._
import kiv.util.Primitive._

/**
 * Classification of procedures for the removal of ghost code.
 */
object RMGhost {

  /**
   * The RM-Ghost type of the declared procedure, given the ghost variables: without ghost formal
   * parameters it is a pure non-ghost procedure (its calls stay); if all its var and out
   * parameters are ghost (and it has some), it is a pure ghost procedure (its calls are dropped);
   * otherwise its ghost parameters are removed: the reduced procedure is named prefix + name +
   * suffix and has the parameters that are not ghost.
   */
  def calculateRmGhostProcType(procdecl : Procdecl, ghostvars : List[Xov], prefix : String, suffix : String) : RmGhostProcType = {
    val Procdecl(proc, fpl, _) = procdecl
    val Fpl(fvals, fvars, fouts) = fpl
    def ghostp(x : Xov) : Boolean = contains_eq(ghostvars, x)
    val asgparams = fvars ++ fouts
    if (!fpl.allparams.exists(ghostp)) PureNonGhostProc
    else if (asgparams.nonEmpty && asgparams.forall(ghostp)) PureGhostProc
    else {
      val reducedFpl = Fpl(fvals.filterNot(ghostp), fvars.filterNot(ghostp), fouts.filterNot(ghostp))
      val (valtypes, vartypes, outtypes) = reducedFpl.procargtypes
      val proctype = proc.proctype
      val reducedProc = Proc(Symbol(prefix + proc.procsym.name + suffix),
                             MethodType(valtypes, vartypes, outtypes, proctype.resulttype, proctype.thisparam),
                             proc.determp)
      GhostRemovableProc(reducedProc, fpl, reducedFpl)
    }
  }
}
