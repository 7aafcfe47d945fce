package kiv.dataasm.assertions

import kiv.expr.Xov

/**
 * The formal parameters of an auxiliary procedure that occur in the lock (and key) arguments of
 * an open lock or unlock call, each with its position in the procedure's parameter list (value,
 * then var, then out parameters). At a call of the procedure the formals are replaced by the
 * actual arguments at these positions.
 */
case class VariableMapping(formals: List[Xov], positions: List[Int]) {
  def mapping: List[(Xov, Int)] = formals.zip(positions)
}
