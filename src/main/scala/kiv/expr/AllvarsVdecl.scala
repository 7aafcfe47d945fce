/*
 * Adds a declared variable, then its initializer's variables, to an accumulator.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsVdecl {
  self : Vdecl =>

  def allvrs(vars : List[Xov]) : List[Xov] = {
    this match {
      case Vardecl(v, t) => t.allvrs(Primitive.adjoin_eq(v, vars))
      // Rvardecl has no expression, so only the variable is adjoined.
      case Rvardecl(v) => Primitive.adjoin_eq(v, vars)
    }
  }
}
