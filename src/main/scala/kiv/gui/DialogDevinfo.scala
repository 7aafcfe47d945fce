/*
 * Mixes GUI synchronisation into Devinfo: each operation reads the current unit's unit info,
 * system info and theorem base, and pushes derived state to the user interface through DialogFct.
 * That state covers button enablement, the open-unit list, a unit summary, the theorem base
 * listing and the window matching the proof state. execute_command checks for interruption around
 * each command. It turns a stop or an unexpected error into update_devinfo_on_stop, which marks
 * the proof done and re-selects the window. execute_commands threads the Devinfo each command
 * returns into the next one.
 */
package kiv.gui

import kiv.kivstate._
import kiv.printer.Prettyprint
import kiv.project._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.MoreStringFct.escape_dq
import kiv.communication.{CosiCommand, KIVInterface}
import kiv.fileio.file

trait DialogDevinfo { self: Devinfo =>

  /**
   * Save is enabled when an open proof has changes or the theorem base needs saving. Backtracking
   * needs at least one backtrack point. Previous/next goal needs at least two open goals, so with
   * exactly one open goal it stays off.
   */
  def enable_strategy_buttons: Unit = ({
    val (unit_name, unit_info, sysinfo, base) = 
        { val unit_name = devinfocurrentunit
          val unit_info = find_unitinfo(unit_name) /* Other unit */
          val sysinfo = unit_info.unitinfosysinfo
          val base = unit_info.unitinfobase
          (unit_name,unit_info,sysinfo,base) }
    val closep = sysinfo.current_proofp
    val savep = (closep && !sysinfo.proofunchangedp) || base.base_needs_savep
    val backtrackp = sysinfo.backtrackpoints > 0
    val prevnextp = sysinfo.sysopengoals > 1
    DialogFct.dialog_strategy_buttons(savep, closep, backtrackp, prevnextp) })

  def enable_theorembase_save_button: Unit = ({
    // Same save test as the strategy buttons; if computing it fails, orl supplies false and the
    // button is disabled.
    val modifiedp = orl(
        { val (unit_name, unit_info, sysinfo, base) = 
              { val unit_name = devinfocurrentunit
                val unit_info = find_unitinfo(unit_name) /* Other unit */
                val sysinfo = unit_info.unitinfosysinfo
                val base = unit_info.unitinfobase
                (unit_name,unit_info,sysinfo,base) }
          sysinfo.current_proofp && !sysinfo.proofunchangedp || base.base_needs_savep },
        false)
    DialogFct.dialog_thmbase_savebutton(modifiedp) })
  
  def dlg_send_open_units: Unit = ({
    val units = devinfounits
    DialogFct.dialog_send_open_units(units.map(_.unitinfoname)) })     

  
  def dlg_send_current_unit_summary: Unit = ({
    // Does nothing without a current unit. The summary carries whether a proof is active, the
    // resolved unit directory, the unit text, its sorted signature data, the specs of the units it
    // uses and its users.
    if (devinfocurrentunitp)
    { val theunit = devinfounit  /* Must be current unit */
      val used = theunit.unit_get_used_units.map(devinfodvg.get_devspec(_))
      val users = devinfodvg.dvg_get_usersof_unit(theunit)
    //get the printed spec and the sorted signature data of the unit
      val (spec,sigdatas) = theunit.unitname match
                             { case Specname(name) => (escape_dq(devinfodvg.pp_spec_dvg(name)),devinfodvg.get_sorted_sigdatas(theunit.unitname))
                               // A module is shown as its module file says it.
                               case Modulename(_) => (escape_dq(kiv.fileio.LoadFct.read_text(unitfile(theunit.unitname))),devinfodvg.get_sorted_sigdatas(theunit.unitname))
                               // Only specification and module units have a summary; any other
                               // unit name raises Typeerror.
                               case _ => throw Typeerror("Neither spec nor modulename"::Nil) }	
      DialogFct.dialog_switch_unit (theunit,
                        !devinfosysinfo.sysstate.isInstanceOf[Noproofstate],
                        file.resolveKIVPath(this.unitdir(currentUnit.get)),
                        spec,
                        sigdatas, used, users, devinfodvg,devinfobase, devinfospecbases) } })


  /**
   * Sends the summary, then always ends with fail, hence the Nothing result.
   */
  def devinput_show_unit_summary: Nothing = ({
    dlg_send_current_unit_summary
    fail })

  /* ----------------------------------- Receive the current theorem base ------------------------------ */

  def dlg_send_current_theorembase_detailed: Unit = orl (
  { val unitinfo  = devinfounitinfo    /* Must be a current unit */
    val base = unitinfo.unitinfobase
    val sysinfo = unitinfo.unitinfosysinfo
    val tname = unitinfo.unitinfoname
    val specname = unitinfo.unitinfoname
    val moddir = sysinfo.sysdatas.moduledirectory
    val linfos = base.thelemmas
    DialogFct.display_thmbase (tname,linfos)
    fail }, 
  {} )

  def dlg_send_current_theorembase() = dlg_send_current_theorembase_detailed
    
  def devinput_show_theorembase: Nothing = ({
    dlg_send_current_theorembase
    fail })

  /**
   * Does nothing unless window switching is on. Without a current unit the development graph is
   * shown. Otherwise the window follows the proof state, and heuristics and strategy buttons are
   * refreshed afterwards.
   */
  def correct_window: Unit = if (devinfoswitchwindowsp) { if (!devinfocurrentunitp) 
      DialogFct.showDevgraph(projectname) // Devgraph  
  else ({  val unitinfo  =  get_unitinfo  /* Must be a current unit */
    val sysinfo = devinfosysinfo
    // Module units are tested before specification units. Without a proof this gives WindowModule
    // or WindowSpecification; with a proof it gives WindowModuleStrategy,
    // WindowSpecificationStrategy, or WindowSubproof when the unit is neither.
    val win = { if (sysinfo.sysstate.isInstanceOf[Noproofstate])
                { if (sysinfo.is_modulept) "WindowModule" else "WindowSpecification" }
                else
                { if (sysinfo.is_modulept) "WindowModuleStrategy" else
                  if (sysinfo.is_specpt) "WindowSpecificationStrategy"  else
                  "WindowSubproof" } }
    // The status file path is built inside the process's working directory.
    val stat_file = kiv.fileio.Directory.concdir(new kiv.fileio.Directory(file.pwd).truename,kiv.fileio.GlobalFileDirNames.devgraph_status_file_name());
    win match {
      // The strategy windows also get the unit name and lemma name.
      case "WindowSpecificationStrategy" | "WindowModuleStrategy" =>
        val specname = sysinfo.sysunitname.name
        val lemmaname = sysinfo.proofname
        DialogFct.window(win, projectname, stat_file, specname, lemmaname)
      case _ => DialogFct.window(win, projectname, stat_file)} 
  sysinfo.heuristics_set(sysinfo.heuristicsoffp, sysinfo.currentheuristics)
  enable_strategy_buttons })}

/**
 * A fail when switching is off is absorbed by orl, so the call then only restores the message.
 */
def switch_windows: Unit = orl(
  { restore_message
    if (!devinfoswitchwindowsp) fail
    correct_window
    val sysinfo = devinfosysinfo
    val treewin = sysinfo.treewindow
    // A tree window id of 0 is skipped; every proof window is reopened as well.
    if (treewin != 0) DialogFct.open_treewin(sysinfo.treewindow)
    sysinfo.proofwindows.foreach(x => DialogFct.open_treewin(x.treewinid)) }
, ())

  def update_devinfo_on_stop: Devinfo = ({
    println("Stop button pressed - update-devinfo-on-stop called.")
    // The stop state is set on a copy: proof done, no pending step, not failed, unchanged.
    val res1 = copy(proofdone=true, proofstep=Nil, prooffailed=false, proofunchanged=true)
    if (res1.devinfocurrentunitp) ({
      val sysinfo = res1.devinfosysinfo.stop_sysinfo
       val res = res1.set_devinfosysinfo(sysinfo)
    // correct_window runs on the new copy, so it sees the stopped system info.
    res.correct_window
    sysinfo.restore_line
    res })
    else ({
    res1.correct_window
    res1.restore_message
    res1 })
  })
  
  /**
   * Executes a CosiCommand on this Devinfo and returns the (modified) Devinfo.
   * Stoperror and other errors except Failure are handled here.
   */
  def execute_command(com: CosiCommand): Devinfo =
    // Interruption is checked on both sides of the command, and the result is cast back to
    // Devinfo.
    try { DialogFct.checkInterrupted() 
      val res = com.apply(this.asInstanceOf[KIVInterface]).asInstanceOf[Devinfo]
      DialogFct.checkInterrupted(); res
    } catch {
    // A stop gets the stop update. Failure passes through unchanged. Any other error is printed
    // with the command's class name and also ends in the stop update.
    case error if Stoperror==error => update_devinfo_on_stop
    case Failure => throw Failure
    case error => Basicfuns.print_error(Prettyprint.lformat("The following error occurred in ~A.~2%~A",
                                                           com.simpleClassName,
                                                           error))
                  update_devinfo_on_stop 
  }

  /** Executes a whole list of commands and returns the modified Devinfo */
  def execute_commands(coms: List[CosiCommand]): Devinfo =
    // Runs left to right, each command on the Devinfo returned by the previous one; an empty list
    // returns this unchanged. Example: for [a, b], b runs on the result of a.
    coms match {
      case Nil => this
      case (c :: cs) => execute_command(c).execute_commands(cs)
    }

}
