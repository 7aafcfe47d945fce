/*
 * Proof commands on Devinfo. One applies a named rule to the current goal through HeuristicSwitch.
 * Another opens a nested subproof for a sequent with its own command list, pushing the outer
 * commands, system info and tree info onto the unit's backup list. The argument-free subproof
 * command always fails.
 */
package kiv.command

import kiv.communication._

import kiv.heuristic._
import kiv.proof._
import kiv.kivstate._
import kiv.fileio.GlobalFileDirNames._

import kiv.util.Basicfuns._

trait SubproofDevinfo { this: Devinfo =>
  def devinput_apply_rule_arg(arg : Applyrulecmdparam) : Devinfo = {
    val intp = arg.interactivep
    val rname = arg.rulename
    val ruleargs = arg.rulearg
    val heu_name = arg.applier
    val testres = arg.testres
    val unitinfo = get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val c_tree = unitinfo.unitinfoctree
    val seq_info = unitinfo.unitinfoseqinfo
    val base = unitinfo.unitinfobase
    // Rules are applied only while the system is in a goal state, otherwise the command fails.
    if(!sysinfo.sysstate.isInstanceOf[Goalstate]) fail
    // Interactive use records a backtrack point for the current tree, sequent info and base before
    // the rule runs.
    val sysinfo1 = if(intp) sysinfo.set_a_backtrackpoint(c_tree, seq_info, base) else sysinfo
    val tree = unitinfo.unitinfoseq
    val info = unitinfo.unitinfogoalinfo

    // Exactly one option is set: non-interactive calls pass the rule arguments, and interactive
    // calls pass the test result instead.
    val newdevinfo = HeuristicSwitch.heu_switch(rname, if(intp) None else Some(ruleargs),
      if(intp) Some(testres) else None, heu_name, tree, info, this.set_devinfosysinfo(sysinfo1))
    return newdevinfo
    }

  /**
   * starts a subproof for the given sequent with the given commands
   */
  def devinput_subproof_arg(sub_seq : Seq, sub_cmds : List[CosiCommand]) = {
    val old_cmds = devinfocurrentcommands
    val old_unitinfo = get_unitinfo
    val old_sysinfo = old_unitinfo.unitinfosysinfo
    val old_base = old_unitinfo.unitinfobase

    val (sub_sysinfo02, the_tree0, the_seqinfos0) = sub_seq.analyse_proof(old_base, old_sysinfo)

    // The subproof starts as an unnamed goal state. Its step count equals the analysed tree's node
    // count, its recursion depth is one higher, and its backtrack points and tree window are
    // reset.
    val sub_sysinfo1 = sub_sysinfo02.setSysstate(Goalstate(false)).setProofname(empty_name).setSysproofsteps(the_tree0.nodecount).setRecursivecalls(1+sub_sysinfo02.recursivecalls).setBacktrackpoints(0).setTreewindow(0)
    val sub_sysinfo2 = sub_sysinfo1.setCurrentgoal(0).select_next_goal(the_tree0, the_seqinfos0)

    val sub_sysinfo = sub_sysinfo2.heuristics_set(true, Nil)
    val backup = (old_cmds, old_sysinfo, old_unitinfo.unitinfotreeinfo)::old_unitinfo.unitinfobackup
    val unit_info = old_unitinfo.copy(unitinfosysinfo = sub_sysinfo, unitinfotreeinfo = Treeinfo(the_tree0,the_seqinfos0), unitinfobackup = backup)
    val devinfo = set_current_devcommands(sub_cmds).put_unitinfo(unit_info)
    devinfo.correct_window
    devinfo
  }

  def devinput_subproof : Devinfo = {
    fail
  }
}
