/*
 * Handles the user commands that move between open proof goals and that display goal information,
 * mixed into Devinfo through a self-type. The menu, next and previous switchers each filter the
 * goal infos down to main goals, pick one, and pass its goalno to devinput_switch_goal_arg. That
 * method does the checking and the actual change of the current goal. Goal numbers are 1-based
 * positions in the goal info list, and 0 stands for no goal. The two display commands read from
 * the unit info rather than from Devinfo's own fields.
 */
package kiv.command

import kiv.util.Basicfuns._

import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.kivstate.Devinfo
import kiv.kivstate.Noproofstate
import kiv.proof.Goalinfo
import kiv.proof.GoalinfoFct
import kiv.proof.Maingoaltype

trait GoalsDevinfo { this : Devinfo =>

/*DEVINPUT-SWITCH-GOAL
  changing current goal*/
    def devinput_switch_goal_arg(treeid : Int, goal : Int) : Devinfo = {
      val sysinfo = devinfosysinfo
      val seq_info = devinfoseqinfo
      val c_tree = devinfoctree
      val base = devinfobase

      if (sysinfo.sysstate.isInstanceOf[Noproofstate])
        print_error_fail("No proof selected.")

      if (treeid != sysinfo.treewindow)
        print_warning_fail("You selected the wrong tree window.")
      // goal is 1-based, so it must lie between 1 and the list length for seq_info(goal - 1) to
      // index a real entry.
      if (goal == 0)
        fail
      if (goal > seq_info.length) print_error_fail("We don't have that many open goals!")

      val info = seq_info(goal - 1)
      val goaltype = info.goaltype
      if (goaltype != Maingoaltype)
        print_warning_fail("That's not a legal goal to switch to.")
      // A backtrack point for the old tree, goal infos and base is set before the goal changes.
      // Outcurrentgoal gets the get_goalno result, while currentgoal keeps the raw index.
      val new_sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base).
        setOutcurrentgoal(GoalinfoFct.get_goalno(goal, seq_info)).
        setCurrentgoal(goal)

      val id = sysinfo.treewindow
      // Only a positive tree window id has a proof tree to focus.
      if (id > 0)
        DialogFct.focus_proof_tree(id, goal)
      new_sysinfo.restore_line
      set_devinfosysinfo(new_sysinfo)
    }

  def devinput_switch_goal : Devinfo = {
       val sysinfo = devinfosysinfo
       val seq_info = devinfoseqinfo

       if (sysinfo.sysstate.isInstanceOf[Noproofstate])
          print_info_fail("No proof selected.","")
      val pos = sysinfo.currentgoal
       val gooses =
            seq_info filter (_.goaltype == Maingoaltype)

        val names : List[String] = gooses map (info => IOFunctions.get_one_open_goalinfo(pos,info,seq_info))

        if (names.isEmpty) print_info_fail("","You have no goals to switch to!")

       val res = OutputFunctions.print_buttonlist("Switch Goal", "Switch to which goal?",names)
       // res._1 is used as a 1-based button position, so picking the second button selects
       // gooses(1).
       devinput_switch_goal_arg(sysinfo.treewindow,gooses(res._1 - 1).goalno)
     }

  def devinput_switch_to_next_goal : Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo

    if (sysinfo.sysstate.isInstanceOf[Noproofstate])
      print_info_fail("No proof selected.", "")

    val pos = GoalinfoFct.get_goalno(sysinfo.currentgoal, seq_info)

    val gooses =
      seq_info filter (_.goaltype == Maingoaltype)

    if (gooses.isEmpty) print_info_anyfail("", "You have no goals to switch to!")

    // Wraps around: with 3 main goals, pos 3 gives 1 and pos 2 gives 3.
    val next = if (pos < gooses.length) pos + 1 else 1
    devinput_switch_goal_arg(sysinfo.treewindow,gooses(next-1).goalno)
  }

  def devinput_switch_to_previous_goal : Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo

    if (sysinfo.sysstate.isInstanceOf[Noproofstate])
      print_info_fail("No proof selected.", "")

    val pos = GoalinfoFct.get_goalno(sysinfo.currentgoal, seq_info)

    val gooses =
      seq_info filter (_.goaltype == Maingoaltype)

    if (gooses.isEmpty) print_info_anyfail("", "You have no goals to switch to!")

    // Wraps the other way: with 3 main goals, pos 1 gives 3 and pos 3 gives 2.
    val next = if (pos > 1) pos - 1 else gooses.length
    devinput_switch_goal_arg(sysinfo.treewindow,gooses(next - 1).goalno)
  }

  def devinput_show_goal_info = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val seq_info = tree_info.treeinfoinfos
    val sel_number = sysinfo.currentgoal
    // A currentgoal of 0 takes the default goalinfo, so seq_info is never indexed at -1.
    val ginfo = if (0 == sel_number) Goalinfo.default_goalinfo else seq_info(sel_number - 1)
    if (sysinfo.currentgoal == 0) print_warning_anyfail("No goal selected.")
    print_info_anyfail("Displaying current goal-info:", ginfo.pp_goalinfo)
  }

  def devinput_show_open_goals = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val seq_info = tree_info.treeinfoinfos

    if (sysinfo.sysstate.isInstanceOf[Noproofstate])
      print_warning_anyfail("No proof selected.")
    IOFunctions.print_open_goalinfo(sysinfo,seq_info)
    fail
  }}
