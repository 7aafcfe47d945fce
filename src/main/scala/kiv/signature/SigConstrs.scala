/*
 * Builds a Signature by passing its five lists, in the given order, straight to Signature's apply.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc

object SigConstrs {
  def mksignature(sortlist: List[TyCo], oplist: List[Op], proclist: List[Proc], varlist: List[Xov],
                  poplist: List[Op]): Signature =
    Signature(sortlist, oplist, proclist, varlist, poplist)
}
