package kiv.project

import kiv.module.Module
import kiv.signature.Currentsig
import kiv.spec.Spec
import kiv.gui.IOFunctions
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns._

/**
 * Looking up units of the development graph: by name, by status, and the specs and modules that
 * stand behind them.
 */
trait SelectDevgraph {
  self: Devgraph =>

  def devspecnames: List[String] = devspeclist.map(_.specname)

  def devmodnames: List[String] = devmodlist.map(_.modname)

  def devspec_existsp(spec_name: String): Boolean = devspeclist.exists(_.specname == spec_name)

  def devmod_existsp(mod_name: String): Boolean = devmodlist.exists(_.modname == mod_name)

  /** The entry of the specification; fails if there is none. */
  def devget_spec(spec_name: String): Devspec = devspeclist.find(_.specname == spec_name).getOrElse(fail)

  def devget_mod(mod_name: String): Devmod = devmodlist.find(_.modname == mod_name).getOrElse(fail)

  def devget_unit(unit_name: Unitname): Devunit =
    if (unit_name.modulenamep) devget_mod(unit_name.name)
    else devget_spec(unit_name.name)

  /** The specification of an installed (or invalid, but loaded) entry. */
  def get_spec_dvg(spec_name: String): Spec = {
    val dev_spec = devget_spec(spec_name)
    dev_spec.specspec.getOrElse(
      print_error_anyfail(lformat("The specification ~A is not installed.", spec_name)))
  }

  def get_module_dvg(mod_name: String): Module = {
    val dev_mod = devget_mod(mod_name)
    dev_mod.modmodule.getOrElse(
      print_error_anyfail(lformat("The module ~A is not installed.", mod_name)))
  }

  /** The entry whose specification is the given one (fails if there is none). */
  def find_spec_dvg(spec: Spec): Devspec =
    devspeclist.find(ds => ds.specspec.nonEmpty && ds.specspec.get == spec).getOrElse(fail)

  /** The module unit holding the module mod (fails if none). */
  def devfind_fmod_mod(mod: Module): Devmod =
    devmodlist.find(dm => dm.modmodule.nonEmpty && dm.modmodule.get == mod).getOrElse(fail)

  /** The name of the import specification of a module (a spec of the graph; the implementation is not one). */
  def impspecname(mod_name: String): String = get_module_dvg(mod_name).importspec.specname

  /** The signature a unit is worked on with: its spec's, for modules the implementation's. */
  def get_unitsig_dvg(unit_name: Unitname): Currentsig =
    if (unit_name.modulenamep) get_module_dvg(unit_name.name).implemspec.specsignature.toCurrentsigWithKeep
    else get_spec_dvg(unit_name.name).specsignature.toCurrentsigWithKeep

  def unit_lib_p(unit_name: Unitname): Boolean = devget_unit(unit_name).libp

  def unit_provedp(unit_name: Unitname): Boolean = devget_unit(unit_name).unitstatus.unitprovedp

  /* ---------- names by status ---------- */

  def devcreatedspecs: List[String] = devspeclist.filter(_.specstatus.unitcreatedp).map(_.specname)

  def devcreatedmods: List[String] = devmodlist.filter(_.modstatus.unitcreatedp).map(_.modname)

  def devcreatedorlibspecs: List[String] =
    devspeclist.filter(ds => ds.specstatus.unitcreatedp || ds.libp).map(_.specname)

  /** Specs that hold a valid specification (installed, proved or locked). */
  def devinstalledspecs: List[String] = devspeclist.filter(_.devspec_okp).map(_.specname)

  def devinstalledmods: List[String] = devmodlist.filter(_.devmod_okp).map(_.modname)

  def devlockedspecs: List[String] = devspeclist.filter(_.specstatus.unitlockedp).map(_.specname)

  def devlockedmods: List[String] = devmodlist.filter(_.modstatus.unitlockedp).map(_.modname)

  def devlibspecs: List[String] = devspeclist.filter(_.libp).map(_.specname)

  /** Name and specification of every spec that has a valid specification. */
  def getokdevspecs: List[(String, Spec)] = getokdevspecs("")

  /** The same, the names with the given prefix. */
  def getokdevspecs(prefix: String): List[(String, Spec)] =
    devspeclist.filter(ds => ds.devspec_okp && ds.specspec.nonEmpty).map(ds => (prefix + ds.specname, ds.specspec.get))

  def getokdevmods: List[(String, Module)] = getokdevmods("")

  def getokdevmods(prefix: String): List[(String, Module)] =
    devmodlist.filter(dm => dm.devmod_okp && dm.modmodule.nonEmpty).map(dm => (prefix + dm.modname, dm.modmodule.get))

  /** For each module: its name, status and directory. */
  def devget_mod_and_status_and_path: List[List[String]] =
    devmodlist.map(dm => List(dm.modname, IOFunctions.pp_unitstatus(dm.modstatus), dm.modpath))

  /* ---------- used specs ---------- */

  /** Every spec used by the spec is valid (installed, proved or locked). */
  def devusedspec_okp(spec_name: String): Boolean =
    devget_spec(spec_name).specusing.forall(na => devspec_existsp(na) && devget_spec(na).devspec_okp)

  /** Some spec used by the spec is invalid or not installed. */
  def devusedspec_invalidp(spec_name: String): Boolean =
    devget_spec(spec_name).specusing.exists(na => !devspec_existsp(na) || !devget_spec(na).devspec_okp)

  /** The units that use the unit: specs using it and modules exporting or importing it. */
  def dvg_get_usersof_unit(unit: Devunit): List[Devunit] =
    if (unit.devspecp) {
      val name = unit.specname
      devspeclist.filter(_.specusing.contains(name)) :::
        devmodlist.filter(dm => dm.modexport == name || dm.modimport == name)
    } else Nil
}
