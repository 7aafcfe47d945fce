package kiv.prog

import kiv.expr._

trait rmghostOpExceptionSpecification { self : OpExceptionSpecification =>
  /**
   * The exception specification without ghost code: as for the other parts of a contract
   * (rmghostCons), the conjuncts of the formula that mention a ghost variable are dropped; the
   * exception op is kept.
   */
  def rmghost(ghostvars : List[Xov]) : OpExceptionSpecification = {
    val ghostfreeFma = fma.rmghostCons(ghostvars)
    if (ghostfreeFma eq fma) self else OpExceptionSpecification(op, ghostfreeFma)
  }
}
