/*
 * Turns a call to a procedure with some ghost parameters into a call to its reduced procedure.
 * rmGhostApl cuts each argument group (values, vars, outs) by pairing it by position with the
 * original formals and keeping the arguments whose formal also occurs in the reduced formals.
 * mkRmGhostCall then requires that the cut list fits the reduced procedure's argument types and
 * that no kept argument mentions a ghost variable; otherwise it raises a Typeerror.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import Primitive._

import kiv.printer.Prettyprint.xformat

case class GhostRemovableProc(reducedProc: Proc, originalFpl: Fpl, reducedFpl: Fpl) extends RmGhostProcType {
  override def mkRmGhostCall(originalCall: Call,
                             ghostvars: List[Xov]): Prog = {
    val Call(originalProc, originalApl) = originalCall
    val reducedApl = rmGhostApl (originalApl)
    if (reducedApl.procargtypes != reducedProc.procargtypes)
      throw Typeerror(xformat("Internal error in mkRmGhostCall. Reduced proc ~A has "+
                              "different argument types than reduced parameter list ~A",
                              reducedProc,reducedApl))
    val illegalps = reducedApl.allparams.filterNot(expr => disjoint_eq(expr.vars, ghostvars))
    if (!illegalps.isEmpty)
      throw Typeerror(xformat("GhostRemovableProc.mkRmGhostCall: Call ~A uses expressions "+
                              "~{~A~^, ~} involving ghost variables for non-ghost parameters",
                              originalCall,illegalps))
    Call (reducedProc, reducedApl)
  }

  // keeps only the actual parameters whose formal parameter survives in the reduced parameter list
  def rmGhostApl(apl: Apl): Apl = {
    val Fpl (origfvals, origfvars, origfouts) = originalFpl
    val Fpl(reducedfvals, reducedfvars, reducedfouts) = reducedFpl
    val Apl(avals, avars, aouts) = apl
    // Example: formals (x, g), arguments (e1, e2) and reduced formals (x) give the pairs (x,e1)
    // and (g,e2); only (x,e1) is kept, so the result is (e1).
    val reducedavals = snds(origfvals.zip(avals).filter(x => reducedfvals.contains(x._1)))
    val reducedavars = snds(origfvars.zip(avars).filter(x => reducedfvars.contains(x._1)))
    val reducedaouts = snds(origfouts.zip(aouts).filter(x => reducedfouts.contains(x._1)))
    Apl (reducedavals, reducedavars, reducedaouts)
  }
}
