package kiv.prog

import kiv.expr._
import kiv.signature.GlobalSig

/**
 * Loops with a test: While and its temporal variant Itlwhile.
 */
abstract class AnyWhile extends Prog {
  def AnyWhile(nbxp : PExpr, nprog : PExpr) : AnyWhile
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog : PExpr) : AnyWhile
  /**
   * A loop has unit type; returns inside the body are its return type.
   */
  def typ : Type = GlobalSig.unit_type
  def optreturntype = prog.optreturntype
}

object AnyWhile {
  def unapply(p : AnyWhile) : Option[(PExpr, PExpr)] = Some((p.bxp, p.prog))
}
