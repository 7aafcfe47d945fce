/*
 * Counterexample-search heuristics over a proof's goals. One puts an empty batch-mode entry into
 * the system info. One computes and stores a goal value, one picks the next goal to work on, and
 * one queues a counterexample command. Each heuristic returns an updated Devinfo or fails through
 * Basicfuns.fail() when it does not apply, and Basicfuns.orl supplies fallbacks when a lookup
 * fails. Goal values stored under "goal value" by h_give_goalvalue are the values
 * h_switch_goal_cntex compares.
 */
package kiv.heuristic

import kiv.communication.CounterexampleCommand
import kiv.gui.IOFunctions
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.rule._
import kiv.spec.Gen
import kiv.util._

import scala.annotation.tailrec

object CntexSwitchGoal {
  /**
   * A second call keeps an existing "cntex batch mode" entry instead of resetting it to the empty
   * list.
   */
  def init_h_switch_goal_cntex(devinfo: Devinfo): Devinfo = {
    val heu_info = Simplifierheuinfo(List())
    val sysinfo = devinfo.devinfosysinfo
    // keep the existing systeminfo if the heuristic info is already there, otherwise add it
    val newsysinfo = Basicfuns.orl({
      sysinfo.get_heuristic_info("cntex batch mode")
      sysinfo
    }, {
      sysinfo.set_heuristic_info("cntex batch mode", heu_info)
    })
    devinfo.set_devinfosysinfo(newsysinfo)
  }

  /**
   * True when no free variable of the sequent has a sort listed by any of the given generators.
   */
  def is_cntex(seq: Seq, gensorts: List[Gen]): Boolean = {
    val fvs = seq.free
    val other_types = fvs.map(_.typ)
    !fvs.exists(av => Primitive.FlatMap((g: Gen) => g.gensortlist)(gensorts).contains(av.typ))
  }

  /**helper function for [[minimum_pair]]*/
  @tailrec def minimum_pair_h[A](the_min: (A, Int), li: List[(A, Int)]): A = {
    // Strict comparison keeps the earlier pair on ties: for [(3,5),(7,2),(9,2)] the minimum moves
    // to (7,2) and stays there, so 7 is returned.
    if (li.isEmpty) the_min._1
    else if (the_min._2 > li.head._2) minimum_pair_h(li.head, li.tail)
    else minimum_pair_h(the_min, li.tail)
  }

  /**
   * get the goalnumber for the goal with the minimum goalvalue
   * requires: - li != List() and the second element of all pairs is an Integer
   * returns: goalno for the smallest Integer in the second component
   */
  def minimum_pair[A](li: List[(A, Int)]): A = {
    // An empty list fails here before li.head is touched.
    if(li.isEmpty) Basicfuns.fail()
    minimum_pair_h(li.head, li.tail)
  }

  def h_switch_goal_cntex(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val sysinfo = devinfo.devinfosysinfo

    // For a goal marked donotconsiderp the three early checks below are skipped.
    val considerp = !goalinfo.donotconsiderp
    val cntexinfo = Basicfuns.orl(sysinfo.get_heuristic_info("constructor cut"), {
      Basicfuns.print_error_anyfail("no 'cntexheuinfo' in 'h-switch-goal-cntex'")
    })
    // Sorts come from the free generators plus the first component of each non-free generator
    // entry.
    val gensorts = cntexinfo.free_gens ::: Primitive.fsts(cntexinfo.notfree_gens)
    //check whether sequent is a cntex: if so do nothing
    if (considerp && is_cntex(seq, gensorts)) Basicfuns.fail()

    val simpheu = goalinfo.get_goal_heuristic_info("simplifier")
    if (considerp && simpheu.thesimpheuinfo) Basicfuns.fail()
    val goalvalheu = goalinfo.get_goal_heuristic_info ("goal value")
    // A goal value of -1 marks a goal whose value has not been computed.
    if (considerp && goalvalheu.thegoalvalue == (-1)) Basicfuns.fail()

    val information = sysinfo.get_heuristic_info("cntex batch mode").thesimplifierheuinfo

    val seq_info = devinfo.devinfoseqinfo
    val good_ginfo = seq_info.filter(goal => Misc.is_good_goal(goal))
    // A goal without simplifier info counts as a simplifier goal, because the fallback
    // Lsimpheuinfo(true, true) passes the test.
    val simp_goals = Primitive.mapremove((ginfo: Goalinfo) => {
      val simp_heu = Basicfuns.orl(ginfo.get_goal_heuristic_info("simplifier"), {
        Lsimpheuinfo(true, true)
      })
      if (simp_heu.thesimpheuinfo) {ginfo.goalno} else {Basicfuns.fail()}
    }, good_ginfo)

    val novalue_goals = Primitive.mapremove((ginfo: Goalinfo) => {
      // A missing goal value is treated like -1, so that goal lands in novalue_goals.
      val goalval = Basicfuns.orl(ginfo.get_goal_heuristic_info ("goal value").thegoalvalue, {- 1})
      if(goalval == - 1) {ginfo.goalno} else {Basicfuns.fail()}
    }, good_ginfo)

    // The first simplifier goal wins, else the first goal without a value, else the smallest
    // value; values 4 and 2 pick the goal with 2.
    val new_no = if (!simp_goals.isEmpty) simp_goals.head else
                   if (!novalue_goals.isEmpty) novalue_goals.head else {
                     val val_list = good_ginfo.map(ginfo => {
                       val goalval = Basicfuns.orl(ginfo.get_goal_heuristic_info ("goal value").thegoalvalue,
                       {Basicfuns.print_error_anyfail(Prettyprint.lformat("require lHeuInfo 'goal value' in h-switch-goal-cntex", List()))})
                       (ginfo.goalno, goalval)
                     })
                     minimum_pair(val_list)
                   }

    // Picking the goal that is already current would change nothing, so the heuristic fails.
    if (new_no == goalinfo.goalno) Basicfuns.fail()

    IOFunctions.display_goal(seq, goalinfo, sysinfo)
    val newsysinfo = sysinfo.setCurrentgoal(new_no) setSelectedgoal(new_no)
    devinfo.set_devinfosysinfo(newsysinfo)
  }

  def h_give_goalvalue(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    // A value is computed only when none is stored (missing or -1); otherwise the heuristic fails
    // and the stored value stays.
    val gvalue = Basicfuns.orl(goalinfo.get_goal_heuristic_info("goal value").thegoalvalue, {-1})
    if(-1 == gvalue){
      val unit_info = devinfo.get_unitinfo
      // The constructor cut info comes from the unit info's system info, not from
      // devinfo.devinfosysinfo.
      val sysinfo = unit_info.unitinfosysinfo
      val constrgheuinfo = Basicfuns.orl(sysinfo.get_heuristic_info("constructor cut").asInstanceOf[Cntexheuinfo],{
        Basicfuns.print_error_anyfail(Prettyprint.lformat("HeuInfo 'constructor cut' required in h-give-goalvalue", List()))
      })
      val newgvalue = ConstructorCutFct.goal_value(seq, goalinfo, constrgheuinfo)._2
      val newginfo = goalinfo.set_goal_heuristic_info("goal value", Lgoalvalueinfo(newgvalue))
      devinfo.adjust_goalinfo(newginfo)
    }
    else {
       Basicfuns.fail()
    }
  }

  def h_wrong_goal(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    // if goal is not an empty goal, it has to be an opengoal
    if(seq!=Seq.null_seq && (goalinfo.goaltype != Maingoaltype
        || goalinfo.antmainfmano != 0 || goalinfo.sucmainfmano != 0)){
      Basicfuns.fail()
    }

    val sysinfo = devinfo.devinfosysinfo
    IOFunctions.display_goal(seq, goalinfo, sysinfo)
    // The counterexample command is queued on the devinfo, not run here.
    devinfo.add_currentdevcommands(List(CounterexampleCommand(Some(List(), true, false))))
  }

}
