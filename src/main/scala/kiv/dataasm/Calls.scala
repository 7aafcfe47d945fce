/*
 * Splits a call's reference arguments into ordinary ones and ones bound to state variables, and
 * sorts called procedures into the machine's own, a submachine's, or neither. The companion builds
 * it from a data ASM spec, with the declarations of the top machine and all submachines.
 */
package kiv.dataasm
import kiv.expr._
import kiv.prog._
import kiv.parser.Machine
import kiv.printer.Prettyprint
import kiv.spec.DataASMSpec7
import kiv.util.Typeerror
import kiv.util.Primitive._


class Calls (private val decls : List[Procdecl], private val componentProcs : List[Proc], private val componentTid: Option[Xov],
             private val componentState : List[Xov], private val subcomponents : List[Machine]) {

  /**
   * Example: formals (s, x), actuals (s, y), state {s} gives reference arguments [y] and callee
   * references [s].
   */
  def splitParameters(call : Call) : (Apl, List[Xov]) = decls.find(_.proc==call.proc) match {
    case Some(Procdecl(_, fpl, _)) =>
      //Handle state variables differently:
      val state = if (componentProcs.contains(call.proc)) {
        // The thread id variable is never treated as state.
        detdifference_eq(componentState, componentTid.toList)
      } else {
        subcomponents.find(c => c.procedures.contains(call.proc)) match {
          case None => Nil
          case Some(submachine) => detdifference_eq(submachine.globalFullStateWithoutTid, submachine.threadid.toList)
        }
      }
      //Zip call-by-reference actual and formal parameters.
      val (callerrefs0, calleerefs0) = call.apl.avarparams.zip(fpl.fvarparams).partition((p) => {
        val (actual, formal) = p
        //State parameters must be passed the state variable itself.
        if (state.contains(formal) && formal != actual)
          throw Typeerror(Prettyprint.xformat("Procedure '~A' is called with non-state variable '~A' for formal state parameter '~A'!", call.proc, actual, formal))
        !state.contains(formal)
      })
      val callerrefs = callerrefs0.map(_._1)
      val calleerefs = calleerefs0.map(_._2)

      (Apl(call.apl.avalueparams, callerrefs, call.apl.aoutparams), calleerefs)

    // Undeclared procedures keep their parameters unchanged.
    case None => (call.apl, Nil)
  }

  def isCallInsideMachine(calledProc : Proc) =
    componentProcs.contains(calledProc)

  def isCallOutsideMachines (calledProc : Proc) =
    // True only for procedures of neither this machine nor any submachine.
    !componentProcs.contains(calledProc) &&
      !subcomponents.flatMap(_.procedures).contains(calledProc)

}

object Calls {
  def apply(component : DataASMSpec7) =
    {
      val topOpdecls = component.decllist
      val subOpdecls = component.submachines.flatMap(_.decllist)
      val procdecls = (topOpdecls ::: subOpdecls).map(_.declprocdecl)
      new Calls(procdecls, topOpdecls.map(_.declprocdecl.proc),
        component.threadid, component.globalFullStateWithoutTid, component.submachines)
    }


}
