package kiv.project

import kiv.module.Module
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.print_error_fail

/**
 * Checks before a unit is reloaded, and installing a reloaded module.
 */
trait ReloadDevgraph {
  self: Devgraph =>

  /**
   * A unit can be reloaded only if it is installed (or invalid): not if it is only created, and
   * not in proved or locked state (other units rely on it then).
   */
  def check_reloadable_unit(unit_name: Unitname): Unit = {
    val status = devget_unit(unit_name).unitstatus
    if (status.unitcreatedp)
      print_error_fail(lformat("~A is not installed.", unit_name.pp_unitname))
    if (status.unitprovedp || status.unitlockedp)
      print_error_fail(lformat("~A is in proved or locked state and can't be reloaded.", unit_name.pp_unitname))
  }

  /**
   * Installs the reloaded module in place of the old one, with its new proof obligations: the old
   * entry becomes invalid and is installed again.
   */
  def devmod_reinstall(mod_name: String, new_mod: Module): Devgraph = {
    val conds = new_mod.generate_conditions_module(this)
    val seqs = conds.map(_.theoremseq)
    val unipdls = new_mod.implemspec.decllist.map(_.declprocdecl)
    devmod_mkinvalid(mod_name).devmod_install(mod_name, new_mod, unipdls, seqs, false)
  }
}
