/*
 * Builds a Throw0 from a one-field loaded record, always with unit type.
 */
package kiv.prog

import kiv.expr._
import kiv.signature.GlobalSig

object Throw {
  def convertLoad() : (Int, Array[Any] => Any) = (1, (fields : Array[Any]) => Throw0(fields(0).asInstanceOf[Op], GlobalSig.unit_type))
}
