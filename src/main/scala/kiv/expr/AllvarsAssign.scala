/*
 * Adds an assignment's variables to an accumulator: first the target, then whatever the right-hand
 * side contributes.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsAssign {
  self : Assign =>

  def allvrs(vars : List[Xov]) : List[Xov] = {
    this match {
      case Asg(v, t) => t.allvrs(Primitive.adjoin_eq(v, vars))
      case Rasg(v) => Primitive.adjoin_eq(v, vars)
      // Casg, like Asg, adjoins the target before st adds its variables.
      case Casg(v, st) =>
        st.allvrs(Primitive.adjoin_eq(v, vars))
    }
  }
}
