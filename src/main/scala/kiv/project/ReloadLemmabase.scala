package kiv.project

import kiv.fileio.Directory
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmabase
import kiv.gui.DialogFct
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.{print_error_fail, print_warning}
import kiv.lemmabase.Basicfuns.{load_dl_lemmabase_til_ok, unlockdir}

/**
 * Reloading a specification together with its theorem base (this base).
 */
trait ReloadLemmabase {
  self: Lemmabase =>

  /**
   * Loads the specification from its directory again and installs it in the development graph,
   * with the specifications and modules that use it (only the spec itself with only_thisp). Then
   * the base gets the new axioms, proof obligations and spec theorems (see reload_unit_lemmas);
   * after the user's confirmation it is saved. Returns the new base and graph.
   */
  def reload_the_specification(spec_name: String, dir: Directory, devinfo: Devinfo, only_thisp: Boolean): (Lemmabase, Devgraph) = {
    val dvg = devinfo.devinfodvg
    dvg.check_reloadable_unit(Specname(spec_name))
    DialogFct.write_status(lformat("Reloading specification ~A", spec_name))
    val new_spec = devinfo.load_specification_til_ok(spec_name, dir, false)
    // a spec that lost or changed a symbol has all its users checked (their bases reloaded)
    val checkp = !dvg.get_spec_dvg(spec_name).specsignature.signature_subsetp(new_spec.specsignature)
    val (lo_units, rel_specs, rel_mods, new_dvg) =
      dvg.devreloadspec(spec_name, new_spec, only_thisp, checkp, false, Nil, devinfo)
    if (lo_units.nonEmpty)
      print_warning(lformat("The following units in locked state became invalid: ~{~A~^, ~}", lo_units.map(_.pp_unitname)))
    if (rel_specs.nonEmpty || rel_mods.nonEmpty)
      DialogFct.write_status(lformat("Reinstalled ~{~A~^, ~}", rel_specs ::: rel_mods))
    val dev_spec = new_dvg.devget_spec(spec_name)
    if (!dev_spec.is_valid)
      print_error_fail(lformat("The specification ~A could not be installed.", spec_name))
    if (dev_spec.libp) (this, new_dvg)
    else {
      DialogFct.write_status("Updating the theorem base ...")
      val (axioms, vcs, theorems) = dev_spec.top_axioms_proofobls_theorems(new_dvg)
      val csig = new_spec.specsignature.toCurrentsig
      val (new_base, siginvalids) = reload_unit_lemmas(axioms, vcs, theorems, csig)
      Modreload.change_and_save_base_confirm(
        lformat("The theorem base of specification ~A was updated; ~A theorems are no longer over the signature.",
                spec_name, siginvalids.length), siginvalids)
      val saved_base = new_base.save_lemmabase(lemmadir)
      // the units reinstalled over the new spec: their generated lemmas (proof obligations) follow it
      (rel_specs.map(Specname(_)) ::: rel_mods.map(Modulename(_))).foreach(reload_user_base(_, new_dvg, devinfo))
      (saved_base, new_dvg)
    }
  }

  /** Brings the theorem base of the unit (a user of the reloaded spec) up to date with the graph. */
  private def reload_user_base(unit_name: Unitname, dvg: Devgraph, devinfo: Devinfo): Unit = {
    val lem_dir = devinfo.unitdir(unit_name).lemmadir_dir
    val base = load_dl_lemmabase_til_ok(lem_dir, None, true)
    try {
      val (axioms, vcs, theorems) = dvg.devget_unit(unit_name).top_axioms_proofobls_theorems(dvg)
      // the signature as for the reloaded unit itself (ReloadLemmabase, ModreloadLemmabase)
      val sig = if (unit_name.modulenamep) dvg.get_module_dvg(unit_name.name).implemspec.specsignature
                else dvg.get_spec_dvg(unit_name.name).specsignature
      base.reload_unit_lemmas(axioms, vcs, theorems, sig.toCurrentsig)._1.save_lemmabase(lem_dir)
    } finally unlockdir(lem_dir)
  }
}
