/*
 * Rewrites the initial term of a Vardecl and reuses the declaration when unchanged; Rvardecl
 * passes through as is.
 */
package kiv.prog                      //Calls-to-choose

import kiv.expr._

trait CallstoChooseVdecl {
  this: Vdecl =>

  def calls_to_choose(ps: List[(Proc, Xov)]): Vdecl = this match {
    case Vardecl(_, term) => { val trm = term
    		val sterm = trm.calls_to_choose(ps)
                             if (trm eq sterm) this else Vardecl(vari, sterm) }
    case Rvardecl(_) => this
  }
}
