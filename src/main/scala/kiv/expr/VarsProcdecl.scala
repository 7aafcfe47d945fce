/*
 * Collects the Xov values of a procedure's body first and then of its formal parameter list fpl.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Destrfuns._

trait VarsProcdecl { this : Procdecl =>
 
  def vars: List[Xov] = nreverse(vrs(Nil)) 

  def vrs(vars : List[Xov]) : List[Xov] = fpl.vrs(prog.vrs(vars))

}
