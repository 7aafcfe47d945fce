/*
 * Returns the state unchanged when its sequent expression satisfies tl_wtaup, otherwise fails.
 */
package kiv.tl

import kiv.util.Basicfuns._

object HasSteps{

  def prepare_atom_fun(tlst: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val phi = tlst.st_obj.tlseq_expr
    if(phi.tl_wtaup) tlst
    else fail

  }

}
