package kiv.prog

import kiv.expr._

/**
 * Programs with one subprogram: When and Pstar. UnaryProg rebuilds the same kind of program
 * around a new body.
 */
abstract class UnaryProg extends Prog {
  def UnaryProg(nprog : PExpr) : UnaryProg
  def UnaryProg_noeqcheck(nprog : PExpr) : UnaryProg
}

object UnaryProg {
  def unapply(p : UnaryProg) : Option[PExpr] = Some(p.prog)
}
