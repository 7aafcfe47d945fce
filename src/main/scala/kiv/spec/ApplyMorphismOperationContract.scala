/*
 * Renames every formula of a sequential or incremental operation contract.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._

trait ApplyMorphismOperationContract { this: OperationContract =>
  /**
   * Renames every formula of the contract and its exception specifications; this when nothing
   * changed.
   */
  def ap_morphism(morphism: Morphism): OperationContract = {
    def fma(e: Expr): Expr = e.ap_morphism(morphism)
    // An exception specification keeps its operation, and only its formula is renamed.
    def opexc(es: OpExceptionSpecification): OpExceptionSpecification =
      OpExceptionSpecification(es.op, es.fma.ap_morphism(morphism))
    this match {
      case Contract0(cpre, cguar, cguards, cpost, cthrows) =>
        val res = Contract0(fma(cpre), fma(cguar), cguards.map(fma), fma(cpost), cthrows.map(opexc))
        // The contract is always rebuilt first and then compared with ==. An equal result makes
        // the method return the original object, so callers can detect that nothing changed by
        // identity.
        if (res == this) this else res
      case IncrementalContract0(establishedPre, establishedGuar, establishedPost,
                                strengthenedPre, strengthenedGuar, strengthenedPost, atomicGuards, throws0) =>
        val res = IncrementalContract0(fma(establishedPre), fma(establishedGuar), fma(establishedPost),
                                       fma(strengthenedPre), fma(strengthenedGuar), fma(strengthenedPost),
                                       atomicGuards.map(fma), throws0.map(opexc))
        if (res == this) this else res
    }
  }
}
