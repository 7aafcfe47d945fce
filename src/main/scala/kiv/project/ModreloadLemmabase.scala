package kiv.project

import kiv.fileio.Directory
import kiv.gui.DialogFct
import kiv.kivstate.{Datamodule, Devinfo}
import kiv.lemmabase.{AddLemma, Lemmabase, Userlemma}
import kiv.printer.Prettyprint.lformat
import kiv.signature.SignatureFct

/**
 * Reloading a module together with its theorem base (this base).
 */
trait ModreloadLemmabase {
  self: Lemmabase =>

  /**
   * Loads the module from its directory again, installs it in the development graph with its new
   * proof obligations, and brings the base up to date (declarations as axioms, the proof
   * obligations, the theorems of the module); after the user's confirmation the base is saved.
   * Returns the data of the module, the new base and the new graph.
   */
  def reload_the_module(mod_name: Modulename, dir: Directory, devinfo: Devinfo): (Datamodule, Lemmabase, Devgraph) = {
    val dvg = devinfo.devinfodvg
    dvg.check_reloadable_unit(mod_name)
    DialogFct.write_status(lformat("Reloading module ~A", mod_name.name))
    val new_mod = devinfo.load_module_and_restriction(mod_name.name, dir)
    SignatureFct.set_moduleimportsig(new_mod)
    DialogFct.write_status(lformat("Regenerating proof obligations for ~A.", mod_name.name))
    val new_dvg = dvg.devmod_reinstall(mod_name.name, new_mod)
    val dev_mod = new_dvg.devget_mod(mod_name.name)
    val (declaxioms, vcs, _) = dev_mod.top_axioms_proofobls_theorems(new_dvg)
    val theorems = new_mod.theoremlist.map(AddLemma.create_new_theo_linfo(_, Userlemma))
    val csig = new_mod.implemspec.specsignature.toCurrentsig
    val (new_base, siginvalids) = reload_unit_lemmas(declaxioms, vcs, theorems, csig)
    Modreload.change_and_save_base_confirm(
      lformat("The theorem base of module ~A was updated; ~A theorems are no longer over the signature.",
              mod_name.name, siginvalids.length), siginvalids)
    val saved_base = new_base.save_lemmabase(lemmadir)
    (Datamodule(new_mod, dev_mod.moduniforms), saved_base, new_dvg)
  }
}
