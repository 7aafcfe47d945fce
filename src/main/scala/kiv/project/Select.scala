/*
 * Answers selection questions about the development state: which unit is current, which variables
 * it uses, what status its specification or module has, and how unit names are ordered. Devinfo
 * reaches its unit through the development graph, and Devunit derives its predicates from the spec
 * and module status records.
 */
package kiv.project

import scala.collection.immutable.List

import kiv.util.Basicfuns._
import kiv.util._
import kiv.util.Primitive._
import kiv.expr.Xov
import kiv.kivstate.Devinfo
import kiv.spec.ComplexspecConstr.BoolSpec
import kiv.printer.Prettyprint._

trait SelectDevinfo {
  this : Devinfo =>

  /**
   * Fails when no unit is current; otherwise fetches the unit from the development graph by name.
   */
  def devinfounit : Devunit = {
    if (!devinfocurrentunitp) fail
    val unit_name = devinfocurrentunit;
    val dvg = devinfodvg;
    val theunit = dvg.devget_unit(unit_name)
    theunit
  }

  /**
   * For a module, the module specification's variables are used; otherwise the system data
   * specification's variables are merged with BoolSpec's via detunion_eq.
   */
  def varsOfCurrentUnit: List[Xov] = {
    if(devinfocurrentunit.modulenamep)
      devinfodvg.get_module_dvg(devinfocurrentunit.name).modulespec.specvars
    else
      detunion_eq(devinfosysinfo.sysdatas.dataspec.specvars, BoolSpec.specvars)

  }

}

trait SelectDevunit {
  this : Devunit =>

  def devspec_normalp = !libp && specstatus.unitinstalledp

  def devspec_createdp = specstatus.unitcreatedp

  def devmod_normalp = !libp && modstatus.unitinstalledp

  def devspec_invalidp = specstatus.unitinvalidp

  /**
   * A specification counts as ok only when it is neither invalid nor merely created.
   */
  def devspec_okp = !devspec_invalidp && !devspec_createdp

  def devmod_invalidp = modstatus.unitinvalidp

  def devmod_createdp = modstatus.unitcreatedp

  def devmod_okp = !devmod_invalidp && !devmod_createdp

  def devspec_provedp = specstatus.unitprovedp

  def devmod_provedp = modstatus.unitprovedp

  def devspec_lockedp = specstatus.unitlockedp

  def devmod_lockedp = modstatus.unitlockedp

  /**
   * Specifications yield their used units, modules yield their export and import; any other unit
   * prints an error and fails.
   */
  def unit_get_used_units =
    if (devspecp) specusing
    else if (devmodp) List(modexport, modimport)
    else print_error_anyfail(lformat("unit-get-used-units: unknown type of unit:~2%~A", this))

}

object Select {

  /**
   * Each kind is sorted by name and rebuilt, so [Specname b, Modulename a, Aname c] becomes [c, a,
   * b]; names of no listed kind are dropped.
   */
  def sort_units (unit_names:List[Unitname]):List[Unitname] = {
    val mods = unit_names filter  (_.modulenamep)
    val specs = unit_names filter (_.specnamep)
    val others = unit_names filter (_.anamep)
    val so_mods =
      (ListFct sort_strings (mods map (_.name)) map (new Modulename (_)))
    val so_specs =
      (ListFct sort_strings (specs map (_.name)) map (new Specname (_)))
    val so_others =
      (ListFct sort_strings (others map (_.name)) map (new Aname (_)))
    so_others ::: so_mods ::: so_specs
  }

}
