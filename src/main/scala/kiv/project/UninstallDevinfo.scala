/*
 * Implements the user commands for uninstalling one unit, a chosen set of specifications, or a
 * chosen set of modules. Each command refuses to run on a modified development graph. It discards
 * the units through devinput_discard_units_arg and then calls the Devgraph uninstall methods on
 * the resulting graph. Finally it rewrites the project directory and returns a copy of the Devinfo
 * carrying the new graph.
 */
package kiv.project

import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive.mapremove

trait UninstallDevinfo { this : Devinfo =>

  /**
   * The unit is discarded first, and the uninstall runs on the graph of the discarded Devinfo
   * rather than on the receiver's graph.
   */
  def devinput_uninstall_unit_arg(unit_name : Unitname) : Devinfo = {
    if(!devinfodvg.devgraph_unmodifiedp) print_error_fail("The development graph is modified! Exit and restart.")
    ok_to_discard_unit(unit_name);
    val devinfo = devinput_discard_units_arg(List(unit_name));
    var dvg = devinfo.devinfodvg
    dvg = if(unit_name.modulenamep) dvg.uninstall_module(unit_name.name, false)
    else dvg.uninstall_spec(unit_name.name, false)
    OutputFunctions.write_projectdir()
    devinfo.copy(dvg) }

  def devinput_uninstall_spec_arg(unit_names: List[Unitname]) : Devinfo = {
    if(!devinfodvg.devgraph_unmodifiedp) print_error_fail("The development graph is modified! Exit and restart.")
    val del_specs =
    if(!unit_names.isEmpty) unit_names map {_.name}
    else {
      // With no names given, the candidates are the non-library specs that are installed or
      // invalid and may be discarded; specs for which the function fails are left out.
      val ex_specs = mapremove((dev_spec: Devspec) =>
                               if(dev_spec.libp || (!dev_spec.specstatus.unitinstalledp
                                                    && !dev_spec.specstatus.unitinvalidp)
                                  || !can_discard_unit(Specname(dev_spec.specname)))
                                 fail
                               else dev_spec.specname
                             , devinfodvg.devspeclist)
      if(!ex_specs.isEmpty) {
        // A single candidate is taken without asking, an empty selection aborts, and the all-entry
        // sentinel selects every candidate.
        val res = if(1 == ex_specs.length) ex_specs
        else OutputFunctions.get_selections("Select the specifications to uninstall", ex_specs)
        if(res.isEmpty) fail
        else if(res.head == "###  All specifications  ###") ex_specs
        else res }
      else print_warning_anyfail("You can't uninstall any specification.") }
    if(!DialogFct.confirm(lformat("Really uninstall the following specifications?~2%~{~A~%~}",
                              del_specs)))
      fail
    else {
      var devinfo : Devinfo = devinput_discard_units_arg(del_specs map (new Specname(_)));
      var dvg = devinfo.devinfodvg;
      // uninstall_spec_ask orders the removals and skips specs that fail or are still in use.
      // Success is therefore read back from the graph: the specs now in created state are the ones
      // that were uninstalled.
      dvg = dvg.uninstall_spec_ask(del_specs, false, List());
      val info_l = del_specs filter (dvg.devget_spec(_).specstatus.unitcreatedp);
      if(del_specs == info_l)
        print_info(lformat("I have uninstalled the following specifications:~%~\n                                                ~{~A~%~}", info_l), "")
      else print_info(lformat("I have uninstalled the following specifications:~%~\n                                                ~{~A~%~}~%~%~\n                                                The other specifications produced an error or ~%~\n                                                are used by installed specifications.", info_l), "");
      OutputFunctions.write_projectdir()
      devinfo.copy(dvg.setDevmodified(true)) }
  }

  def devinput_uninstall_module : Devinfo = {
    if(!devinfodvg.devgraph_unmodifiedp) print_error_fail("The development graph is modified! Exit and restart.")
    var devinfo : Devinfo = this;
    var dvg = devinfo.devinfodvg;
    val all_mods = dvg.devinstalledmods;
    val pos_mods = all_mods filter (mo => devinfo.can_discard_unit(Modulename(mo)));
    if(pos_mods.isEmpty)
      print_warning_anyfail("You currently can't uninstall any modules.")
    else {
      var res = if(1 == pos_mods.length) pos_mods
      else OutputFunctions.print_multichoice_list("Uninstall which modules?", "###  All modules  ###" :: pos_mods)._2;
      if(res.isEmpty) fail
      else {
        res = if(res.head == "###  All modules  ###") pos_mods else res;
        if(!DialogFct.confirm(lformat("Really uninstall the following modules?~2%~{~A~%~}", res))) fail
        else {
          devinfo = devinput_discard_units_arg(res map (Modulename(_)));
          dvg = devinfo.devinfodvg;
          for(mo <- res) {
            DialogFct.write_status(lformat("Uninstalling module ~A.", mo))
            // A failed uninstall keeps the previous graph, so one module's error does not stop the
            // remaining ones.
            dvg = orl(dvg.uninstall_module(mo, false), dvg) };
          // Modules now in created state are the ones reported as uninstalled.
          val info_l = res filter (dvg.devget_mod(_).modstatus.unitcreatedp);
          print_info(lformat("I have uninstalled the following modules:~%~\n                                            ~{~A~%~}", info_l), "");
          OutputFunctions.write_projectdir()
          devinfo.copy(dvg.setDevmodified(true)) } } }
  }

}
