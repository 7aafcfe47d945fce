/*
 * Checks one assignment against the ghost-code rules and throws a Typeerror at the declaration's
 * location on the first breach: inside a ghost statement only ghost variables may be assigned, and
 * a non-ghost target must not read ghost variables.
 */
package kiv.dataasm

import kiv.expr._
import kiv.prog._
import kiv.parser.Location
import kiv.util.Primitive._
import kiv.printer.Prettyprint._
import kiv.util.Typeerror

trait checkGhostcodeAssign { self: Assign =>
  def checkGhostcode(ghostvars : List[Xov], declproc : Proc, declloc : Option[Location],
                     inGhostStatementp : Boolean) {
    def assignError(msg : String) =
      throw Typeerror(xformat("Illegal use of ghost code in declaration of procedure '~A': " + msg, declproc), declloc)

    val vari = self.vari
    if(inGhostStatementp  && !ghostvars.contains(vari))
      assignError(xformat("Ghost statement ~A assigns to non-ghostvariable ~A.", self, vari))
    // The term is only read when asgp or casgp holds; other assignment kinds are checked by the
    // target rule alone.
    if(asgp || casgp) {
      val term = self.term
      val termghostvars = detintersection_eq(term.vars, ghostvars)
      // With ghost g and non-ghost x, `x := g + 1` fails, while `g := x + 1` passes.
      if(!ghostvars.contains(vari) && termghostvars.nonEmpty)
        assignError(xformat("Assignment to non-ghostvariable ~A uses ghostvariables ~{~A~^,~}.", vari, termghostvars))
    }
  }

}
