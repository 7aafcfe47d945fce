/*
 * Handles calls to procedures treated as wholly ghost: the call becomes Skip, provided every var
 * and out argument has a ghost variable as its top_fctvar; value arguments are not checked.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import Primitive._

import kiv.printer.Prettyprint.xformat

case object PureGhostProc extends RmGhostProcType {
  override def mkRmGhostCall(originalCall: Call,
                             ghostvars: List[Xov]): Prog = {
    val Call(originalProc, Apl(origavals, origavars, origaouts)) = originalCall
    val asgvars = (origavars ++ origaouts).map (_.top_fctvar)
    val nonghostvars = detdifference_eq(asgvars, ghostvars)
    if (!nonghostvars.isEmpty)
      throw Typeerror(xformat("rmGhost: Ghost call ~A assigns "+
                              "to non-ghostvariables ~{~A~^, ~}.",
                              originalCall,nonghostvars))
    Skip
  }
}
