/*
 * Linearizes the term of Asg and Casg assignments and returns Rasg nodes unchanged.
 */
package kiv.dataasm.refinement
import kiv.prog._

trait LinearizeAssign { self: Assign =>
  def linrize:Assign= (this: Assign) match {
    case Asg(vari,term) => {
      val sterm=term.linrize
      // Rebuilt only on change.
      if (term eq sterm) this else Asg(vari,sterm)
    }
    // Rasg carries no term to linearize.
    case _:Rasg => this
    case Casg(vari,term) => {
      val sterm=term.linrize
      if (term eq sterm) this else Casg(vari,sterm)
    }
  }
}
