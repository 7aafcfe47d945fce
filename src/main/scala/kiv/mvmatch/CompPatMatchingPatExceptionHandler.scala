/*
 * Compiles an exception-handler pattern into a matcher closure that checks the handler kind first.
 * An operator-handler pattern never matches a default handler, and a default-handler pattern never
 * matches an operator handler.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.ExceptionHandler
import kiv.prog.OpHandler
import kiv.util.Basicfuns
import Basicfuns._

//Exception Handler
trait CompPatMatchingPatExceptionHandler { self : PatExceptionHandler =>
  def comp_patmatch : (ExceptionHandler, MVMatch) => MVMatch =
    this match {
      case ophandler : PatOpHandler =>
        val cmatchmv_o = ophandler.op.comp_patmatch
        val cmatchmv_p = ophandler.prog.comp_patmatch
        (cobj: ExceptionHandler, matcher: MVMatch) => {
          // The ophandlerp test guards the cast to OpHandler. The program is matched before the
          // operator, and its bindings feed the operator match.
          if(cobj.ophandlerp) {
            val mtm1 = cmatchmv_p(cobj.prog, matcher)
            cmatchmv_o(cobj.asInstanceOf[OpHandler].op, mtm1)
          } else fail
        }
      case defhandler : PatDefaultHandler =>
        val cmatchmv_p = defhandler.prog.comp_patmatch
        (cobj : ExceptionHandler, matcher : MVMatch) => {
          if(!cobj.ophandlerp) {
            cmatchmv_p(cobj.prog, matcher)
          } else fail
        }
    }

}
