/*
 * Exception specifications match when both name the same operation by reference, or both are
 * default specifications, and their formulas are equal modulo renaming through eql_mod_ren rather
 * than modulo AC.
 */
package kiv.expr

trait EqualmodACExceptionSpecification {
  this: ExceptionSpecification =>
  def eql_mod_ac(cobj: ExceptionSpecification): Boolean = {
    this match {
      case OpExceptionSpecification(op, fma) =>
        if (cobj.opexceptionp) {
          val ope = cobj.asInstanceOf[OpExceptionSpecification]
          if (op eq ope.op) {
            if (fma eql_mod_ren cobj.fma) return true
          }
        }
        return false
      case DefaultExceptionSpecification(fma) =>
        if (!cobj.opexceptionp) {
          if (fma eql_mod_ren cobj.asInstanceOf[DefaultExceptionSpecification].fma) return true
        }
        return false
    }
  }
}
