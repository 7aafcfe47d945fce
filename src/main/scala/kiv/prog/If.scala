/*
 * Builds and matches If0 nodes. apply turns a Skip else-branch into None, and unapply turns None
 * back into Skip.
 */
package kiv.prog

import kiv.expr._

object If {
  def unapply(e: PExpr): Option[(PExpr, PExpr, PExpr)] = e match {
    case e: If0 => Some((e.bxp, e.prog1, e.optprog2.getOrElse(Skip)))
    case _ => None
  }
  def apply(bxp: PExpr, p1: PExpr, p2: PExpr) = {
    val optp2 = if (p2 == Skip) None else Some(p2)
    If0(bxp, p1, optp2)
  }
}
