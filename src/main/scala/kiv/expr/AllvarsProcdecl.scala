/*
 * Gathers a procedure declaration's variables, body before parameters.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsProcdecl {
  self : Procdecl =>

  def allvrs(vars : List[Xov]) : List[Xov] = fpl.allvrs(prog.allvrs(vars))

  /**
   * Starts from an empty list and reverses the accumulated result with nreverse.
   */
  def allvars : List[Xov] = Destrfuns.nreverse(allvrs(List()))

}
