package kiv.mvmatch

import kiv.expr.Type

/* All individual entities that refer to prog or patprog as superclass */

trait ProgorPatProg {
  /**
   * Implementers must supply typ themselves; no default is given.
   */
  def typ: Type
}
