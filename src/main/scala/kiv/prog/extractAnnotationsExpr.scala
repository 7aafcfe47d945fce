package kiv.prog

import kiv.expr._

trait extractAnnotationsExpr { this: Expr =>
  /** For usage of recSplit: See SpecAssertions.splitAnnotations. <br>
    * Split an expression:
    * @param vars is the current list of local variables
    * @param specname is the name of the current specification
    * @param callerproc is the procedure containing the expression
    * @return the splitted expression and the variables, which have been assigned in the expression. <br>
    * An expression contains no labels and no assignments, so it is returned unchanged. */
  def recSplit(vars: List[Xov], specname: String, callerproc: Proc): (PExpr, List[Xov]) = (this.asInstanceOf[PExpr], List())
}
