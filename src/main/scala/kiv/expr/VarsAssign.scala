/*
 * Adds the assigned variable to the accumulator before the right-hand side's Xov values, so Rasg,
 * which has no term, still contributes its target.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Primitive._

trait VarsAssign { this : Assign =>

  def vrs_assignvar(vl : List[Xov]) : List[Xov] =
    adjoin_eq(vari, vl)
    
  def vrs(vl : List[Xov]) : List[Xov] = 
    this match {
      case Asg(vari, term) =>
	term.vrs(adjoin_eq(vari, vl))
      case Rasg(vari) => adjoin_eq(vari, vl)
      case Casg(vari, chooseterm) =>
	chooseterm.vrs(adjoin_eq(vari, vl))
    }
}
