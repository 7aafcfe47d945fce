/*
 * Handles calls to procedures without ghost code: the call is returned unchanged, provided no
 * value, var or out argument has a ghost variable as its top_fctvar; otherwise a Typeerror lists
 * those variables.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import Primitive._

import kiv.printer.Prettyprint.xformat

case object PureNonGhostProc extends RmGhostProcType {
  override def mkRmGhostCall(originalCall: Call,
                             ghostvars: List[Xov]): Prog = {
    val Call(originalProc, Apl(origavals, origavars, origaouts)) = originalCall
    val accessedVars = (origavals ++ origavars ++ origaouts).
      map (_.toExpr.top_fctvar)
    val ghostAccessedVars = detintersection_eq(accessedVars, ghostvars)
    if (!ghostAccessedVars.isEmpty)
      throw Typeerror(xformat("rmGhost: Pure nonghost call ~A accesses "+
                              "to ghostvariables ~{~A~^, ~}.",
                              originalCall,ghostAccessedVars))
    originalCall
  }
}
