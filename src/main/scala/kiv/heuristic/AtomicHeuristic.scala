package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.prog.{Atomic, Call}
import kiv.proof._
import kiv.util.Basicfuns.{fail, orl}
import RuleHeuristic.apply_first_rule_main

/**
 * Executes an atomic block whose body is a procedure call (temporal logic rules "tl atomic right"
 * and "tl atomic left").
 */
object AtomicHeuristic {
  private def atomic_call_p(phi: kiv.expr.Expr): Boolean =
    phi.tlprogfmap && orl(() => phi.prog.leading_seq_stm match {
      case Atomic(_, _, _: Call) => true
      case _ => false
    }, () => false)

  def h_tl_atomic_call(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!(seq.ant ::: seq.suc).exists(atomic_call_p)) fail
    else apply_first_rule_main("tl atomic call", List("tl atomic right", "tl atomic left"), seq, goalinfo, devinfo)
}
