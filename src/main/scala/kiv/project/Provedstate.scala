/*
 * Moves specifications and modules of a development graph into and out of proved state.
 * ProvedstateDevgraph lists the units that qualify, and ProvedstateDevinfo does the work. The ask
 * methods sort the candidates and let the user pick some. The devinput_*_arg methods stop on a
 * modified development graph, handle each unit in turn with a numbered status line, mark the graph
 * modified, reload the proved-state locks of loaded units and refresh the graph window and unit
 * summary. Each step returns a Devinfo that the next step builds on. Failures on entering are
 * collected and reported at the end, while a failure on leaving asks the user whether to go on.
 */
package kiv.project

import kiv.util._
import kiv.kivstate._
import kiv.gui._
import kiv.lemmabase._
import kiv.gui.DialogFct._
import kiv.printer.Prettyprint._
import kiv.fileio._
import kiv.signature._
import kiv.project.Select._
import kiv.gui.file
import kiv.util.Basicfuns

trait ProvedstateDevgraph { this: Devgraph =>
  /**
   * Only specifications whose devspec_normalp holds are offered for entering, and they come back
   * as Specname values in devspeclist order.
   */
  def possible_enter_proved_state_specs: List[Unitname] =
    if (devgraph_unmodifiedp) 
      devspeclist filter (_.devspec_normalp) map (x => Specname(x.specname))
    else
      Basicfuns.print_error_anyfail("The development graph is modified! Exit and restart.")

  def possible_enter_proved_state_mods: List[Unitname] =
    if (devgraph_unmodifiedp) 
      devmodlist filter (_.devmod_normalp) map (x => Modulename(x.modname))
    else
      Basicfuns.print_error_anyfail("The development graph is modified! Exit and restart.")

  /**
   * Specifications come first and modules second, and ask sorts this list again before showing it.
   */
  def possible_enter_proved_state_units: List[Unitname] = 
    possible_enter_proved_state_specs ::: possible_enter_proved_state_mods

  def possible_leave_proved_state_specs: List[Unitname] =
    if (devgraph_unmodifiedp) 
      // The test reads as libp || (not proved && not locked), so a library unit is always left
      // out, and any other unit is offered if it is proved or locked. Units that fail here are
      // dropped by mapremove.
      Primitive.mapremove((dev_spec: Devspec) =>
		  if (dev_spec.libp ||
		      !(dev_spec.specstatus.unitprovedp) &&
		      !(dev_spec.specstatus.unitlockedp)) Basicfuns.fail 
		  else Specname(dev_spec.specname),
		devspeclist)
    else
      Basicfuns.print_error_anyfail("The development graph is modified! Exit and restart.")

  def possible_leave_proved_state_mods: List[Unitname] =
    if (devgraph_unmodifiedp) 
      Primitive.mapremove((dev_mod: Devmod) =>
		  if (dev_mod.libp || !(dev_mod.modstatus.unitprovedp) && !dev_mod.modstatus.unitlockedp) Basicfuns.fail 
		  else Modulename(dev_mod.modname),
		devmodlist)
    else
      Basicfuns.print_error_anyfail("The development graph is modified! Exit and restart.")

  def possible_leave_proved_state_units: List[Unitname] =
    possible_leave_proved_state_specs ::: possible_leave_proved_state_mods
}

trait ProvedstateDevinfo { this: Devinfo =>
  /**
   * Returns the error messages together with the Devinfo. The list is empty on success, and the
   * Devinfo is then the one with the updated development graph and a unit info whose proved-state
   * flag is set.
   */
  def enter_proved_state_any_unit(unit_name: Unitname,no: Int,max_no: Int): (List[String], Devinfo) = {
    var devinfo: Devinfo = this
    write_status(lformat("Enter Proved State ~A (~A of ~A)", unit_name.pp_unitname, no, max_no))
    // Locks are used unless single-user mode is on. With a current unit this comes from that
    // unit's sysoptions, otherwise from the project configuration option.
    val with_lockingp = if (devinfo.devinfocurrentunitp) !devinfo.get_unitinfo.unitinfosysinfo.sysoptions.singleuser() else
			!ConfigFct.get_config_opts(devinfo.devinfoconfigs).contains("Single User: Ignore all locks")
    devinfo = devinfo.load_unit(unit_name, with_lockingp)
    devinfo = devinfo.save_and_discard_proof_unit(unit_name)
    // The same status line is written a second time after loading, saving and discarding.
    write_status(lformat("Enter Proved State ~A (~A of ~A)", unit_name.pp_unitname, no, max_no))
    val unit_info = devinfo.find_unitinfo(unit_name)
    val csig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val sysdata = sysinfo.sysdatas
    val dvg = devinfo.devinfodvg
    val project_name = dvg.projectname
    val restore_sig = GlobalSig.readcurrentsig
    // The unit's signature is made current for the proved-state work and put back afterwards, on
    // both the success path and the error path.
    GlobalSig.setcurrentsig_unchecked(unit_info.unitinfocursig)
    val specbases: List[Speclemmabase] = {
      // A module reads the spec theorems of its implementation spec (impspecname), and a
      // specification reads its own.
      val uname = if (unit_name.specnamep) unit_name.name else dvg.impspecname(unit_name.name)
      // When devinfobases has no entry, the warning call stands in for the missing entry. This
      // lookup is outside the try, so its failure is not turned into a message.
      devinfo.devinfobases.find(_._1 == uname).getOrElse(Basicfuns.print_info_anyfail(lformat("Warning: spec theorems not found for ~A", unit_name), ""))._3
    }
    try {
      val dvg1 = devinfo.enter_proved_state_work_dev(unit_name, project_name, specbases, base, csig)
      val new_dvg = dvg1.setDevmodified(true)
      var devinfo1 = devinfo.copy(devinfodvg = new_dvg)
      val new_sysinfo = sysinfo.setProvedstatep(true)
      GlobalSig.setcurrentsig_unchecked(restore_sig)
      devinfo1 = devinfo1.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo))
      new_sysinfo.restore_line
      (Nil, devinfo1)
    } catch {
      // Stoperror is rethrown rather than collected, so it ends the whole batch instead of only
      // this unit.
      case Stoperror => throw Stoperror
      case err: Throwable =>
	sysinfo.restore_line
	GlobalSig.setcurrentsig_unchecked(restore_sig)
	/**
	 * Any other error becomes that unit's message list. The returned Devinfo is the one after
	 * loading, without the proved-state changes.
	 */
	val mess = Basicfuns.throwable2KIVerror(err).errorstringlist
	(mess, devinfo)
    }
  } 

  // Recursion over the units, with no counting up for the status line. Each failed unit is
  // prepended, so the result is in reverse order. For example, if A and C fail among A, B, C, the
  // result is [(C, …), (A, …)], and handle_eps_message reverses it back.
  def enter_proved_state_any_units(unit_names: List[Unitname],no: Int,max_no: Int, failure_messages: List[(Unitname, List[String])]): (List[(Unitname, List[String])], Devinfo) = {
    if(unit_names.nonEmpty) {
      val (mess, devinfo1) = enter_proved_state_any_unit(unit_names(0), no, max_no)
      val head = if(mess.isEmpty) Nil else List((unit_names(0), mess))
      devinfo1.enter_proved_state_any_units(unit_names.tail, no + 1, max_no, head ::: failure_messages)
    } else (failure_messages, this)
  }
  
  def devinput_enter_proved_state_arg(unit_names: List[Unitname]): Devinfo = {
    var cur_unitp = devinfocurrentunitp
    var dvg = devinfodvg
    if(!dvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    var devinfo: Devinfo = this 
    // The spec bases are updated first only when a unit is current.
    devinfo = if (cur_unitp) devinfo.update_specbases_devinfo else devinfo
    val mess_devinfo = devinfo.enter_proved_state_any_units(unit_names, 1,unit_names.length, Nil)
    devinfo = mess_devinfo._2
    val mess = mess_devinfo._1
    dvg = devinfo.devinfodvg
    // The graph is marked modified even when every unit failed.
    dvg = dvg.setDevmodified(true)
    //reloading provedstatelocks
    if (cur_unitp)
      write_status("Reloading provedstatelocks ...")
    // Only when a unit is current are the proved-state locks reloaded from each loaded unit's
    // directory. Otherwise devinfounits is replaced by Nil.
    val units = if (cur_unitp)
		  for (x <- devinfo.devinfounits) yield {
                    val psls = file.load_provedstatelocks_til_ok(devinfo.unitdir(x.unitinfoname))
                    val sysinfo = x.unitinfosysinfo
                    x.copy(unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = psls)))
                  }
                else
                  Nil
    devinfo.restore_message
    //updating the devgraph window
    dvg.update_jgraph
    //output of all problems that might have occurred while enter proved state
    Provedstate.handle_eps_message(unit_names.length,mess) 
    // The graph used here is the one marked modified.
    devinfo = devinfo.copy(devinfodvg = dvg, devinfounits = units)
    devinfo.dlg_send_current_unit_summary

    devinfo
  }

  def devinput_enter_proved_state_current : Devinfo = {
    devinput_enter_proved_state_arg(List(devinfocurrentunit))
  }

  def devinput_enter_proved_state_all : Devinfo = {
    devinput_enter_proved_state_arg(devinfodvg.possible_enter_proved_state_units)
  }

  def enter_proved_state_ask(uso_units: List[Unitname]): Devinfo = {
    // The dialog shows "### All units ###" as entry 1 and the sorted units after it. A single
    // candidate is taken without asking, and an empty list ends with a warning.
    val pos_units = sort_units (uso_units)
    if (pos_units.isEmpty) 
      Basicfuns.print_warning_fail("No unit can enter proved state.")

    val sel_units =
      if (1 == pos_units.length)
        pos_units
      else {
        val res = OutputFunctions.print_multichoice_list("Enter proved state for",
                                                         "### All units ###" :: pos_units.map(_.pp_unitname))._1
        if (res.contains(1))
          pos_units
        else
          // The chosen numbers are taken to start at 1, with entry 1 being "All units", so entry k
          // maps to pos_units(k - 2). For example, with [A, B, C], choosing 3 gives B.
          res map {no => pos_units(no - 1 - 1)}
      }

    devinput_enter_proved_state_arg (sel_units)
  }

  def devinput_enter_proved_state_specification: Devinfo = {
    enter_proved_state_ask(devinfodvg.possible_enter_proved_state_specs)
  }

  def devinput_enter_proved_state_module : Devinfo = {
    enter_proved_state_ask(devinfodvg.possible_enter_proved_state_mods)
  }

  def devinput_enter_proved_state_unit : Devinfo = {
    enter_proved_state_ask(devinfodvg.possible_enter_proved_state_units)
  }

  // Loads the list of specs recorded for the unit's proved state, deletes the provedstatelocks for
  // it in this project, and then deletes the record file. The Devinfo itself is returned
  // unchanged.
  def leave_proved_state_work_both(unit_name: Unitname, dir: Directory): Devinfo = {
    val dvg = devinfodvg 
    val specl = file.load_provedstateinfo_til_ok(dir)
    delete_provedstatelocks(specl, unit_name, dvg.projectname)
    file.delete_provedstateinfo_til_ok(dir)
    this
  }
  
  def leave_proved_state_work_spec(unit_name: Unitname): Devinfo = {
    var dvg = devinfodvg 
    val namestr = unit_name.name
    val dev_spec = dvg.devget_spec(namestr)
    // Library specifications are refused before anything is changed.
    if (dev_spec.libp)
      Basicfuns.print_error_fail(lformat("You can't change the proved state ~%~\n                                                        of a library specification."))
    // The directory is taken from the Devinfo before the spec is set back to normal in the graph.
    val dir = unitdir(unit_name)
    dvg = dvg devspec_mknormal namestr
    val ndevinfo = copy(devinfodvg = dvg)
    ndevinfo.leave_proved_state_work_both(unit_name, dir)
  }

  def leave_proved_state_work_mod(unit_name: Unitname): Devinfo = {
    var dvg = devinfodvg 
    val namestr = unit_name.name
    val dev_mod = dvg.devget_mod(namestr)
    // Library modules are refused the same way as library specifications.
    if (dev_mod.libp)
      Basicfuns.print_error_fail(lformat("You can't change the proved state ~%~\n                                                        of a library module."))
    val dir = unitdir(unit_name)
    dvg = dvg.devmod_mknormal(namestr)
    val ndevinfo = copy(devinfodvg = dvg)
    ndevinfo.leave_proved_state_work_both(unit_name, dir)
  }
    
  def leave_proved_state_work(unit_name: Unitname): Devinfo = 
    // If a Failure or Usererror occurs and the user confirms, the unchanged Devinfo is returned,
    // so the graph change for this unit is dropped. If the user declines, fail ends the remaining
    // units. Other exceptions propagate.
    try {
      if(unit_name.modulenamep) leave_proved_state_work_mod(unit_name) else
	leave_proved_state_work_spec(unit_name)
    } catch {
      case Failure => if (Basicfuns.print_confirm(lformat("Leave proved state ~A failed. Continue anyway?", unit_name.pp_unitname)))
                        this
                      else
                        Basicfuns.fail
      case x: Usererror => if (Basicfuns.print_confirm(lformat("Leave proved state ~A failed because of~%~A~%Continue anyway?", unit_name.pp_unitname, x)))
                             this
                           else
                             Basicfuns.fail
    }

  // max_num is used only in the status text, which is why any type is accepted for it.
  def leave_proved_state_some_h[A](unit_names: List[Unitname],done: Int,max_num: A): Devinfo =
    if(unit_names.isEmpty) this
    else {
      write_status(lformat("Leave proved state ~A (~A of ~A)", unit_names.head.pp_unitname, done, max_num))
      val devinfo0 = leave_proved_state_work (unit_names.head)
      devinfo0.leave_proved_state_some_h(unit_names.tail, 1 + done, max_num)
    }

  def leave_proved_state_some(unit_names: List[Unitname]): Devinfo = 
      leave_proved_state_some_h(unit_names, 1, unit_names.length)

  def devinput_leave_proved_state_arg(unit_names: List[Unitname]) : Devinfo = {
    var dvg = devinfodvg 
    dvg = devinfodvg 
    if (! (dvg.devgraph_unmodifiedp)) 
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val devinfo0 = leave_proved_state_some(unit_names)
    dvg = devinfo0.devinfodvg
    dvg = dvg.setDevmodified(true)
    // Only the loaded units named in unit_names get their proved-state flag cleared.
    val units1 = for(x <- devinfo0.devinfounits) yield
                   if(unit_names.contains(x.unitinfoname))
                      x.copy(unitinfosysinfo = x.unitinfosysinfo.setProvedstatep(false))
                   else x
    // Unlike entering, the locks are reloaded for every loaded unit, whether or not a unit is
    // current.
    val units2 = for(x <- units1) yield {
                   val psls = file.load_provedstatelocks_til_ok(devinfo0.unitdir(x.unitinfoname))
                   val sysinfo = x.unitinfosysinfo
                   x.copy(unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = psls)))
                 }
    devinfo0.restore_message
    dvg.update_jgraph
    val ndevinfo = devinfo0.copy(devinfounits = units2, devinfodvg = dvg)
    ndevinfo.dlg_send_current_unit_summary
    ndevinfo
  }

  def devinput_leave_proved_state_current: Devinfo = {
    devinput_leave_proved_state_arg(List(devinfocurrentunit))
  }

  def devinput_leave_proved_state_all: Devinfo = {
    devinput_leave_proved_state_arg(devinfodvg.possible_leave_proved_state_units)
  }
  
  // Each inner list names one unit. A list of length 1 is a unit of this project, and a longer
  // list is a unit from another project, which is only reported to the user. Own units leave
  // proved state and the graph is saved. An empty outer list changes nothing.
  def leave_proved_state_save_dvg(unit_names_list: List[List[Unitname]]): Devinfo =
    if(unit_names_list.isEmpty) this else {
      val (own_units, oth_units) = unit_names_list.partition(_.length == 1)
      if(oth_units.nonEmpty) {
	Basicfuns.print_info(lformat("The following units from other projects ~%~\n                                                 should be removed from proved state:~2%~{~A~%~}",
			   oth_units.map(unit_names => IOFunctions.pp_unitnames(unit_names))), "")
      }
      val unames = own_units map (_.head)
      val ndevinfo = devinput_leave_proved_state_arg (unames)
      // The saved graph replaces the one left by devinput_leave_proved_state_arg, and the graph
      // window is refreshed again.
      val dvg = ndevinfo.devinfodvg.save_devgraph_til_ok
      dvg.update_jgraph
      ndevinfo.copy(devinfodvg = dvg) 
    }

  def leave_proved_state_ask(uso_units: List[Unitname]): Devinfo = {
    val pos_units = Select.sort_units (uso_units)
    if (pos_units.isEmpty) 
      Basicfuns.print_warning_fail("No unit is in proved or locked state.")

    val sel_units =
      if (1 == pos_units.length)
        pos_units
      else {
        val res = OutputFunctions.print_multichoice_list("Leave proved state for",
                                                         "### All units ###" :: pos_units.map(_.pp_unitname))._1
        if (res.contains(1))
          pos_units
        else
          // Same mapping as when entering: entry k maps to pos_units(k - 2).
          res map {no => pos_units(no - 1 - 1)}
      }

    devinput_leave_proved_state_arg (sel_units)
  }

  def devinput_leave_proved_state_specification: Devinfo = {
    leave_proved_state_ask(devinfodvg.possible_leave_proved_state_specs)
  }

  def devinput_leave_proved_state_module: Devinfo = {
    leave_proved_state_ask(devinfodvg.possible_leave_proved_state_mods)
  }

  def devinput_leave_proved_state_unit: Devinfo = {
    leave_proved_state_ask(devinfodvg.possible_leave_proved_state_units)
  }

  // Every spec that uses spec_name and is in Unitproved status drops to Unitinstalled. The other
  // statuses, and the proved-state files and locks, are not touched.
  def leave_proved_state_superspecs_fast(spec_name : String) : Devinfo = {
    val dvg = devinfodvg
    val su_specs = dvg devallusersof spec_name
    val changeUnits = 
      for (dev_spec <- dvg.devspeclist; if (su_specs.contains(dev_spec.specname) && dev_spec.specstatus == Unitproved)) yield 
          dev_spec.copy(specstatus = Unitinstalled)
    // Each changed spec is written into the graph and its window one at a time, folding over the
    // graph so that each update sees the ones before it.
    val new_dvg = changeUnits.foldLeft(dvg)({case (current_dvg, dev_spec) => current_dvg. update_unit_dvgandjgraph(dev_spec)})
    copy(devinfodvg = new_dvg.setDevmodified(true))
  }
}

object Provedstate {
  /**
   * Tells the user the outcome of entering proved state for no_units units: that all of them
   * are in proved state now, or which units failed, with the reasons (in the order processed).
   */
  def handle_eps_message(no_units: Int, mess: List[(Unitname, List[String])]): Unit =
    if (mess.isEmpty)
      // A single unit gets its own wording, and several units are reported with their count.
      Basicfuns.print_info("Enter proved state",
        if (no_units == 1) "The unit is in proved state now." else lformat("All ~A units are in proved state now.", no_units))
    else
      Basicfuns.print_info("Enter proved state",
        lformat("~A of ~A units could not be set in proved state:~2%", mess.length, no_units) +
          mess.reverse.map { case (unit_name, msgs) => unit_name.pp_unitname + ":\n" + msgs.mkString("\n") }.mkString("\n\n"))
}
