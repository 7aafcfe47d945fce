package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.prog.{Call, Procdecl}
import kiv.proof._
import kiv.util.Basicfuns.{fail, orl}
import RuleHeuristic.apply_first_rule_main

/**
 * Unfolding of procedure calls with the procedure's body. init_h_unfold records the procedures
 * of the unit with their parameters (Unfoldheuinfo, heuristic info "unfold"); the heuristics
 * unfold calls of these procedures: the weak one only in the succedent, the normal one also in
 * the antecedent, the strong one executes calls as well.
 */
object Unfold {

  def init_h_unfold(devinfo: Devinfo): Devinfo = {
    val entries = devinfo.devinfounit.specdecls.flatMap(d => orl(() => {
      val pd: Procdecl = d.declprocdecl
      List(UnfoldEntry(pd.proc, pd.prog.vars, pd.fpl.allparams, Nil))
    }, () => Nil))
    devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.set_heuristic_info("unfold", Unfoldheuinfo(entries)))
  }

  private def unfoldable(seq: Seq, devinfo: Devinfo, antp: Boolean): Boolean = {
    val procs = orl(() => devinfo.devinfosysinfo.get_heuristic_info("unfold").unfoldentries.map(_.unfoldproc),
                    () => devinfo.devinfounit.specdecls.flatMap(d => orl(() => List(d.declprocdecl.proc), () => Nil)))
    (seq.suc ::: (if (antp) seq.ant else Nil)).exists(phi => orl(() => phi.leading_stm_phi match {
      case Call(proc, _) => procs.contains(proc)
      case _ => false
    }, () => false))
  }

  def h_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!unfoldable(seq, devinfo, true)) fail
    else apply_first_rule_main("unfold", List("call right", "call left"), seq, goalinfo, devinfo)

  def h_strong_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!unfoldable(seq, devinfo, true)) fail
    else apply_first_rule_main("strong unfold", List("call right", "call left", "execute call"), seq, goalinfo, devinfo)

  def h_weak_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!unfoldable(seq, devinfo, false)) fail
    else apply_first_rule_main("weak unfold", List("call right"), seq, goalinfo, devinfo)
}
