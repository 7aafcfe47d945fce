/*
 * Maps an exception specification with the simple mapping: the formula becomes one mapped formula
 * and an exception operation is mapped by ap_hmap_partialop.
 */
package kiv.spec

import kiv.expr._

trait ApplyMappingExceptionSpecification { this: ExceptionSpecification =>

  def ap_simplehmap(hmap : Sigmap) : ExceptionSpecification = this match {
    case DefaultExceptionSpecification(e) =>
      val se = e.ap_simplehmap_fma(hmap)
      DefaultExceptionSpecification(se)
    case OpExceptionSpecification(op, e) =>
      val sop = op.ap_hmap_partialop(hmap)
      val se = e.ap_simplehmap_fma(hmap)
      OpExceptionSpecification(sop, se)
  }

}
