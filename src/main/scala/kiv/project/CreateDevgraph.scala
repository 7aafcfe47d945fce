package kiv.project

import kiv.module.Module
import kiv.spec.Spec

/**
 * The steps of making a development graph anew from the unit files (see Create).
 */
trait CreateDevgraph {
  self: Devgraph =>

  /** Adds created units for the specification and module directories that are not in the graph. */
  def create_add_units(specnames: List[String], modnames: List[String]): Devgraph = {
    val newspecs = specnames.filterNot(devspec_existsp).map(na =>
      Devspec(na, Specname(na).localunitdir.truename, Nil, false, "", "", Unitcreated, None))
    val newmods = modnames.filterNot(devmod_existsp).map(na =>
      Devmod(na, Modulename(na).localunitdir.truename, "", "", false, "", Unitcreated, None, Nil, Nil))
    setDevspeclist(devspeclist ::: newspecs).setDevmodlist(devmodlist ::: newmods)
  }

  /** Installs the loaded specification (its used specifications are those it is built on). */
  def create_install_spec(spec_name: String, spec: Spec): Devgraph = {
    val dev_spec = devget_spec(spec_name)
    val used = spec.subspeclist.map(_.specname)
    set_devspec(spec_name, dev_spec.copy(specusing = used, specstatus = Unitinstalled, specspec = Some(spec)))
  }

  /** Installs the loaded module with its export and import specification and proof obligations. */
  def create_install_mod(mod_name: String, mod: Module): Devgraph = {
    val dev_mod = devget_mod(mod_name)
    val conds = mod.generate_conditions_module(this)
    val seqs = conds.map(_.theoremseq)
    val unipdls = mod.implemspec.decllist.map(_.declprocdecl)
    set_devmod(mod_name, dev_mod.copy(modexport = mod.exportspec.specname, modimport = mod.importspec.specname,
                                      modstatus = Unitinstalled, modmodule = Some(mod),
                                      moduniforms = unipdls, moduniseqs = seqs))
  }
}
