package kiv.project

import kiv.kivstate.{ConfigFct, Devinfo}
import kiv.gui.DialogFct.write_status
import kiv.gui.OutputFunctions.print_multichoice_list
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Signatureerror
import Select.sort_units

trait LockedstateDevinfo
{ self : Devinfo =>

  def enter_locked_state_any_units(unit_names : List[Unitname], no: Int, max_no: Int, with_lockingp : Boolean) : Devinfo = {
    // An empty list returns this unchanged; no counts up by one per unit for the progress text.
    if(unit_names.isEmpty) return this
    val devinfo1 = enter_locked_state_any_unit(unit_names.head, no, max_no, with_lockingp)
    devinfo1.enter_locked_state_any_units(unit_names.tail, no + 1, max_no, with_lockingp)
  }

  /**
   * This methode enters a unit into locked state. After the methode is called,
   * the given unit could not be changed anymore.
   * @param unit_name
   * The name of the unit that should enter the locked state.
   * @param no
   * A number that is displayed informing the user of the progress.
   * @param max_no
   * A number that is displayed informing the user of the progress.
   * @return
   * The modified DevInfo.
   */
  def enter_locked_state_any_unit(unit_name : Unitname, no : Int, max_no : Int, with_lockingp : Boolean) : Devinfo = {
    write_status(lformat("Enter Locked State ~A (~A of ~A)", unit_name.pp_unitname, no, max_no))
    /* Load unit. */
    val devinfo =  load_unit(unit_name, with_lockingp).save_and_discard_proof_unit(unit_name)
    // Shown again after loading so the progress text is current while the unit is processed.
    write_status(lformat("Enter Locked State ~A (~A of ~A)", unit_name.pp_unitname, no, max_no))
    /* Info about current unit */
    val unit_info = devinfo.find_unitinfo(unit_name)
    val csig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val sysdatas = sysinfo.sysdatas

    val dvg = devinfo.devinfodvg
    val project_name = dvg.projectname
    // The global signature is switched to the unit's and restored on both paths below.
    val restore_sig = GlobalSig.readcurrentsig
    GlobalSig.setcurrentsig_unchecked(unit_info.unitinfocursig)

    // For a module, the spec bases are looked up under its implementation spec name.
    val uname = if (unit_name.specnamep) unit_name.name else dvg.impspecname(unit_name.name)
    val specbases = devinfo.devinfobases.find(_._1 == uname).getOrElse(
      print_info_anyfail(lformat("Warning: spec theorems not found for ~A", unit_name), "")
    )._3

    // If the first block fails, the second restores the status line and signature and returns the
    // loaded devinfo without the locked state.
    orl({
      val lemmabase = try {
        base.load_all_proofinfos_add(Some(csig))
      }
      catch { case x : Signatureerror =>
        print_warning_anyfail(lformat("The proofs of unit ~A contain conflicting signature ~\n                                                     symbols:~%~A~2%Work on the unit and check the proofs!", unit_name.pp_unitname, x))
      }
      val x_base = lemmabase
      val dvg = devinfo.enter_locked_state_work_dev(unit_name, project_name, specbases, x_base, csig)
      val new_dvg = dvg.setDevmodified(true)
      val devinfo1 = devinfo.copy(devinfodvg = new_dvg)
      val new_sysinfo = sysinfo.setProvedstatep(true)
      GlobalSig.setcurrentsig_unchecked(restore_sig)
      val devinfo2 = devinfo1.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo))
      new_sysinfo.restore_line
      devinfo2
    },
      {
        /* Restore */
        sysinfo.restore_line
        GlobalSig.setcurrentsig_unchecked(restore_sig)
        devinfo
      })

  }

  def devinput_enter_locked_state_arg(unit_names:List[Unitname]) : Devinfo =
  {
    var devinfo : Devinfo = this
    val cur_unitp = devinfo.devinfocurrentunitp
    val dvg = devinfo.devinfodvg
    // Entering the locked state needs an unmodified graph; the result is marked modified below, so
    // a second entry is refused until restart.
    if (!dvg.devgraph_unmodifiedp) print_error_fail("The development graph is modified! Exit and restart.")
    devinfo = if (cur_unitp) devinfo.update_specbases_devinfo else devinfo
    // The current unit's single-user option takes precedence over the config setting; locks are
    // honored unless single-user is set.
    val with_lockingp = if (devinfo.devinfocurrentunitp) !devinfo.get_unitinfo.unitinfosysinfo.sysoptions.singleuser else
      !ConfigFct.get_config_opts(devinfo.devinfoconfigs).contains("Single User: Ignore all locks")
    devinfo = devinfo.enter_locked_state_any_units(unit_names, 1, unit_names.length, with_lockingp)
    val dvg1 = devinfo.devinfodvg
    val dvg2 = dvg1.setDevmodified(true)
    /* Reload the latest provedstatelocks of all units. */
    write_status("Reloading provedstatelocks ...")
    // Provedstatelocks are reloaded for every unit, not only the entered ones.
    val units = devinfo.devinfounits.map(x => {val psls = kiv.gui.file.load_provedstatelocks_til_ok(devinfo.unitdir(x.unitinfoname))
                                               val sysinfo = x.unitinfosysinfo
                                               x.copy(unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = psls)))})
    devinfo.restore_message
    devinfo.copy(devinfodvg = dvg2, devinfounits = units)
  }

  def devinput_enter_locked_state_current : Devinfo =
    devinput_enter_locked_state_arg(List(devinfocurrentunit))

  def devinput_enter_locked_state_all : Devinfo =
    devinput_enter_locked_state_arg(devinfodvg.possible_enter_locked_state_units)

  /**
   * Let the user select from a list of units one or many
   * units that should enter the locked state.
   * @param uso_units
   * The units the user can choose from to let them enter the locked state.
   * @return
   * The modified DevInfo containing the units and the new locked state.
   */
  def enter_locked_state_ask(uso_units : List[Unitname]) : Devinfo = {
    val pos_units = sort_units(uso_units)
    if (pos_units.isEmpty)  print_warning_fail("No unit can enter locked state.");

    // A single candidate skips the dialog.
    val sel_units = if (1 == pos_units.length) pos_units
    else {
      val buttons =
        ("### All units ###"::
          (for (unitname <- pos_units) yield unitname.pp_unitname)).toList
      // Choice 1 is the "All units" button, so choice n maps to pos_units(n - 2); for example,
      // choice 3 selects the second unit.
      val res = print_multichoice_list("Enter locked state for", buttons)._1
      if (res.contains(1)) pos_units
      else res.map(no => pos_units(no - 1 - 1))
    }
    devinput_enter_locked_state_arg(sel_units)
  }

  def devinput_enter_locked_state_specification : Devinfo =
    enter_locked_state_ask(devinfodvg.possible_enter_locked_state_specs)

  def devinput_enter_locked_state_module : Devinfo =
    enter_locked_state_ask(devinfodvg.possible_enter_locked_state_mods)

  def devinput_enter_locked_state_unit : Devinfo =
    enter_locked_state_ask(devinfodvg.possible_enter_locked_state_units)

}
