package kiv.mvmatch

import kiv.expr.Type

/*All individual entities that refer to expr or patexpr as superclass*/

trait ExprorPatExpr {
  /**
   * Implementers must supply typ themselves; no default is given.
   */
  def typ: Type
}
