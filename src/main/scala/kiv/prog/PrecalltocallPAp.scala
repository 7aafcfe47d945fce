/*
 * Rewrites precalls in the function and every argument of a PAp. It rebuilds from head and tail
 * only when the rewritten list differs by reference.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.expr._

trait PrecalltocallPAp {
 self : PAp =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : PAp = {
  val apxprs = pfct::ptermlist
  val srepllist1 = smapcar((term : PExpr) => term.precall_to_call(call_li,dataasmname),apxprs)
  if (srepllist1 eq apxprs) self
  else PAp(srepllist1.head, srepllist1.tail)
 }

}
