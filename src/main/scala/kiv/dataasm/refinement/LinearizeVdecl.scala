/*
 * Linearizes the initialiser term of a Vardecl and passes an Rvardecl through unchanged.
 */
package kiv.dataasm.refinement
import kiv.prog._

trait LinearizeVdecl { self: Vdecl =>
  def linrize: Vdecl = (this: Vdecl) match {
    case Vardecl(vari, term) => {
      val sterm = term.linrize
      if (term eq sterm) this else Vardecl(vari, sterm)
    }
    case _: Rvardecl => this
  }

}
