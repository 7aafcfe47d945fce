/*
 * Determinizes the term of Asg and Casg assignments and reuses the original when unchanged; Rasg
 * assignments pass through untouched.
 */
package kiv.dataasm.refinement

import kiv.prog._

trait DeterminizeAssign { self : Assign =>

  def dtrminize : Assign =
    this match {
      case Asg(vari,term) =>
        val sterm = term.dtrminize
        if(term eq sterm) this
        else Asg(vari,sterm)
      case r: Rasg => this
      case Casg(vari,term) =>
        val sterm = term.dtrminize
        if(term eq sterm) this
        else Casg(vari,sterm)
    }
}
