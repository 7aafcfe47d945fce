package kiv.prog

import kiv.expr._

/**
 * Programs with two subprograms: Comp, the parallel compositions (AnyPar) and the
 * nondeterministic choices (AnyPor). BinaryProg rebuilds the same kind of program.
 */
abstract class BinaryProg extends Prog {
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg
}

object BinaryProg {
  def unapply(p : BinaryProg) : Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
