package kiv.dataasm.reductions

import kiv.prog._
import kiv.expr.{Expr, Xov}

/** Helperclass for getAffectedStatements.
  * Contains information about affected statements */

case class AffectedStatement(optlabel: Option[String], proc: Proc, pre: Expr, thread: Option[Expr], prog: Prog) {
  /**
   * Neither set is filled here, so both stay null until assigned.
   */
  var read: Set[Xov] = null
  var write: Set[Xov] = null
}
