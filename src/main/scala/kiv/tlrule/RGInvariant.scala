package kiv.tlrule

import kiv.expr._

/**
 * Helpers of the rely-guarantee invariant reasoning.
 */
object RGInvariant {

  /**
   * The variable x of an equation x' = x'' (or x'' = x') between the primed and the double
   * primed value of one variable: such a rely conjunct only says that the environment keeps x.
   */
  def eqPDVar(phi: Expr): Option[Xov] =
    if (!phi.eqp) None
    else (phi.termlist.head, phi.termlist(1)) match {
      case (Prime(x), Dprime(y)) if x == y => Some(x)
      case (Dprime(x), Prime(y)) if x == y => Some(x)
      case _ => None
    }
}
