package kiv.dataasm.refinement
import kiv.prog._

trait LinearizeAssign { self: Assign =>
  def linrize:Assign= (this: Assign) match {
    case Asg(vari,term) => {
      val sterm=term.linrize
      // Rebuilt only on change. The cast just widens the type to Assign.
      if (term eq sterm) this else Asg(vari,sterm).asInstanceOf[Assign]
    }
    case _:Rasg => this
    case Casg(vari,term) => {
      val sterm=term.linrize
      if (term eq sterm) this else Casg(vari,sterm).asInstanceOf[Assign]
    }
  }
}
