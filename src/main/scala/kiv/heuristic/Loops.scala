/*
 * Heuristics that propose loop rules for main goals. Each one runs the tests of its rule variants
 * in a fixed order and passes the first test result that responds to heu_switch. A goal that is
 * not a main goal, or one where no test responds, ends in fail. Unwinding tries the while rule
 * before the loop rule, omega has a single test, and loop exit tries loop right, then loop left,
 * then while right.
 */
package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns._

import HeuristicSwitch._

object Loops  {

  def h_unwind(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Devinfo = {
    if(goalinfo.goaltype != Maingoaltype) fail; else {
      val sysinfo = devinfo.devinfosysinfo
      val modspec = devinfo.devinfobase
      val testres = WhileRules.dl_while_unw_r_test(seq, goalinfo, devinfo)
      if(!testres.notestresp) return heu_switch("while unwind right", None, Some(testres), "unwind", seq, goalinfo, devinfo); else {
        val testres = LoopRules.strong_loop_unwind_r_test(seq, goalinfo, devinfo)
        if(!testres.notestresp) return heu_switch("loop unwind right", None, Some(testres), "unwind", seq, goalinfo, devinfo); else fail
      }
    }
  }

  def h_omega(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Devinfo = {
    if(goalinfo.goaltype != Maingoaltype) fail; else {
      val sysinfo = devinfo.devinfosysinfo
      val modspec = devinfo.devinfobase
      val testres = WhileRules.omega_r_test(seq, goalinfo, devinfo)
      // Omega is also refused when the first succedent formula reports sdiap, even if its test
      // responded.
      if(!testres.notestresp && !seq.suc.head.sdiap) return heu_switch("omega right", None, Some(testres), "omega", seq, goalinfo, devinfo); else fail
    }
  }

  def h_loop_exit(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Devinfo = {
    if(goalinfo.goaltype != Maingoaltype) fail; else {
      val sysinfo = devinfo.devinfosysinfo
      val modspec = devinfo.devinfobase
      val testres = LoopRules.strong_loop_exit_r_test(seq, goalinfo, devinfo)
      // All three exit variants pass the heuristic name "loop exit" to heu_switch; only the rule
      // name shown differs.
      if(!testres.notestresp) return heu_switch("loop exit right", None, Some(testres), "loop exit", seq, goalinfo, devinfo); else {
        val testres = LoopRules.loop_exit_l_test(seq, goalinfo, devinfo)
        if(!testres.notestresp) return heu_switch("loop exit left", None, Some(testres), "loop exit", seq, goalinfo, devinfo); else {
          val testres = WhileRules.dl_while_exit_r_test(seq, goalinfo, devinfo)
          if(!testres.notestresp) return heu_switch("while exit right", None, Some(testres), "loop exit", seq, goalinfo, devinfo); else fail
        }
      }
    }
  }
}
