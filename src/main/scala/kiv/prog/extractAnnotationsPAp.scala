package kiv.prog

import kiv.expr._

import kiv.prog.SpecAssertions.recSplit_sequential

trait extractAnnotationsPAp { this : PAp =>
  /** For usage of recSplit: See SpecAssertions.splitAnnotations. <br>
    * Split an expression:
    * @param vars is the current list of local variables
    * @param specname is the name of the current specification
    * @param callerproc is the procedure containing the expression
    * @return the splitted expression and the variables, which have been assigned in the expression. <br>
    * PAp: the arguments are split in sequence. */
  def recSplit(vars: List[Xov], specname: String, callerproc: Proc): (PAp, List[Xov]) = {
    // Arguments are split left to right, so output variables assigned in one argument are visible
    // in annotations of later ones.
    val (sapexprs, w) = recSplit_sequential(vars, specname,callerproc, papexprs)
    (if (sapexprs == papexprs) this else PAp(sapexprs.head,sapexprs.tail), w)
  }
}
