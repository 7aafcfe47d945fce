package kiv.dataasm

import kiv.prog._
import kiv.expr._

trait rmghostContract { self: OperationContract =>
  /**
   * Generate a ghost variable-free OperationContract by applying `rmghostCons` with respect to the
   * given ghost variables to every formula of the contract.
   * See [[kiv.expr.OpExceptionSpecification.rmghost()]] for details on how exceptional parts of contracts are handled.
   *
   * @param ghostvars the list of ghostvariables.
   * @return a [[kiv.prog.OperationContract]] without ghost code.
   */
  def rmGhost(ghostvars : List[Xov]) : OperationContract = self match {
    // Each formula is rewritten independently and field order is kept. Exception specifications
    // use their own rmghost rather than rmghostCons.
    case Contract0(pre, guar, atomicGuards, post, throws0) =>
      val ghostfreePre = pre rmghostCons ghostvars
      val ghostfreeGuar = guar rmghostCons ghostvars
      val ghostfreeAtomicGuards = atomicGuards.map(_ rmghostCons ghostvars)
      val ghostfreePost = post rmghostCons ghostvars
      val ghostfreeThrows = throws0.map(_.rmghost(ghostvars))

      Contract0(ghostfreePre, ghostfreeGuar, ghostfreeAtomicGuards, ghostfreePost, ghostfreeThrows)
    // Both the established and the strengthened pre, guarantee and post are rewritten, along with
    // the atomic guards and the throws clauses.
    case IncrementalContract0(establishedPre, establishedGuar, establishedPost,
                              strengthenedPre, strengthenedGuar, strengthenedPost, atomicGuards, throws0) =>
      val ghostfreeEstPre = establishedPre rmghostCons ghostvars
      val ghostfreeEstGuar = establishedGuar rmghostCons ghostvars
      val ghostfreeEstPost = establishedPost rmghostCons ghostvars
      val ghostfreeStrPre = strengthenedPre rmghostCons ghostvars
      val ghostfreeStrGuar = strengthenedGuar rmghostCons ghostvars
      val ghostfreeStrPost = strengthenedPost rmghostCons ghostvars
      val ghostfreeAtomicGuards = atomicGuards.map(_ rmghostCons ghostvars)
      val ghostfreeThrows = throws0.map(_.rmghost(ghostvars))
      IncrementalContract0(ghostfreeEstPre, ghostfreeEstGuar, ghostfreeEstPost,
                           ghostfreeStrPre, ghostfreeStrGuar, ghostfreeStrPost, ghostfreeAtomicGuards, ghostfreeThrows)
  }

}
