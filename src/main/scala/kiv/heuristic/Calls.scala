package kiv.heuristic

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.util.Basicfuns.{fail, orl}
import RuleHeuristic.apply_first_rule_main

/**
 * Heuristics that unfold procedure calls (rules "call right" / "call left") when the leading
 * statement of a program formula of the goal is a call of the right kind: with concrete
 * arguments, of a non-recursive procedure (optionally without loops), or of a procedure with a
 * flat body. The bounded variant executes calls ("execute call").
 */
object Calls {

  private def procdecls(devinfo: Devinfo): List[Procdecl] =
    devinfo.devinfounit.specdecls.flatMap(d => orl(() => List(d.declprocdecl), () => Nil))

  /** The procedures of the leading calls of the program formulas of the goal. */
  private def leading_calls(seq: Seq): List[Call] =
    (seq.suc ::: seq.ant).flatMap(phi => orl(() => phi.leading_stm_phi match {
      case c: Call => List(c)
      case _ => Nil
    }, () => Nil))

  private def nonrecursive(proc: Proc, apdl: List[Procdecl], noloopsp: Boolean): Boolean =
    apdl.find(_.proc == proc) match {
      case Some(pd) => orl(() => !pd.prog.rec_called(Nil, apdl, noloopsp).contains(proc), () => false)
      case None => false
    }

  private def calls_heu(heuname: String, ok: (Call, List[Procdecl]) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val apdl = procdecls(devinfo)
    if (!leading_calls(seq).exists(c => ok(c, apdl))) fail
    else apply_first_rule_main(heuname, List("call right", "call left"), seq, goalinfo, devinfo)
  }

  /** The procedure declarations are read when the heuristics run; nothing to prepare. */
  def init_h_calls_concrete(devinfo: Devinfo): Devinfo = devinfo
  def init_h_calls_nonrecursive(devinfo: Devinfo): Devinfo = devinfo
  def init_h_calls_nonrecursive_nowhile(devinfo: Devinfo): Devinfo = devinfo
  def init_h_calls_flat(devinfo: Devinfo): Devinfo = devinfo

  /** Calls whose value arguments contain no variables. */
  def h_calls_concrete(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    calls_heu("calls concrete", (c, _) => c.apl.avalueparams.forall(_.free.isEmpty))(seq, goalinfo, devinfo)

  def h_calls_nonrecursive(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    calls_heu("calls nonrecursive", (c, apdl) => nonrecursive(c.proc, apdl, false))(seq, goalinfo, devinfo)

  def h_calls_nonrecursive_nowhile(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    calls_heu("calls nonrec nowhile", (c, apdl) => nonrecursive(c.proc, apdl, true))(seq, goalinfo, devinfo)

  def h_calls_flat(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    calls_heu("calls flat", (c, apdl) => orl(() => c.is_flat_stm(Nil, apdl), () => false))(seq, goalinfo, devinfo)

  def h_calls_bounded(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (leading_calls(seq).isEmpty) fail
    else apply_first_rule_main("bounded calls", List("execute call"), seq, goalinfo, devinfo)
}
