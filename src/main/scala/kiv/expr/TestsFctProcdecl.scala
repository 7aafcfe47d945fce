/*
 * Classifies a procedure declaration by checking its body prog against the declaration list apdl.
 */
package kiv.expr

import kiv.prog._
import kiv.util.Basicfuns._

/* Test functions yielding a Boolean value */

trait TestsFctProcdecl {
  this: Procdecl =>

  def is_recursive_procedure(apdl: List[Procdecl]): Boolean =
    // The procedure counts as recursive when the procedures reached from its body, starting from
    // none, include this declaration's own proc.
    prog.rec_called(List(), apdl, false).contains(proc)

  def is_recursive_or_while_procedure(apdl: List[Procdecl]): Boolean =
    orl(prog.rec_called(List(), apdl, true).contains(proc), true)

  def is_flat_procedure(apdl: List[Procdecl]): Boolean =
    prog.is_flat_stm(List(), apdl)

  def is_atomic_procedure: Boolean =
    prog.isAtomic

}
