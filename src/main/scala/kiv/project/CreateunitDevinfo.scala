/*
 * Creates specification and module units in the development graph held by a Devinfo. Both paths
 * refuse to run on a modified graph and read a new, checked name. For a specification, the used
 * specifications and skeleton come either from the interactive menu in CreateUnit or from a
 * CreateSpecType value that already fixes some of the choices. The new unit is then added to the
 * graph, its files are written, the project directory is written, and a copy of this Devinfo is
 * returned with the new graph marked modified.
 */
package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.IOFunctions.format_stringlist
import kiv.gui.OutputFunctions.{read_new_name_check, write_projectdir}
import kiv.gui.{OutputFunctions, file}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.proof.Modulelemmapt
import kiv.spec.InstallSkels
import kiv.util.Basicfuns.print_error_fail
import kiv.util.LegalNames.check_specname
import kiv.util.ListFct.sort_strings

/**
 * The self-type makes Devinfo members such as devinfodvg, copy and unitfile available here.
 */
trait CreateunitDevinfo { self: Devinfo =>

  /**
    * Used as parameter type of [[kiv.project.CreateunitDevinfo#devinput_create_spec_arg]].
    */
  protected sealed trait CreateSpecType
  /**
   * Cases holding a list carry the used units directly; cases holding one unit fix a single
   * specification in a set role.
   */
  case class CreateEnrichedSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateBasicSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateGenericSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateDataSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateGenericDataSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateComplexSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateDataASMSpec(unit_names : List[Unitname]) extends CreateSpecType
  case class CreateASMRefinementSpec(unit_names: List[Unitname]) extends CreateSpecType
  case class CreateActualizedSpec(unit_name: Unitname) extends CreateSpecType
  case class CreateInstantiatedSpec(unit_name: Unitname) extends CreateSpecType
  case class CreateDataASMReductionSpec(unit_name: Unitname) extends CreateSpecType
  case class CreateReducedDataASMSpec(unit_name: Unitname) extends CreateSpecType
  case class CreateDataASMRenamingSpec(unit_name: Unitname) extends CreateSpecType

  /**
    * see [[kiv.project.CreateunitDevinfo#devinput_create_spec_arg]]
    */
  def devinput_create_spec_arg_nonint(spec_name: String, used_skel:(List[String], String)) : Devinfo = {
    // The directory is the default specs directory plus the name and a slash; for example, the
    // name "list" gives default_specs_directory + "list/".
    val dvg=devinfodvg
    val used_specs=used_skel._1
    val spec_skel=used_skel._2
    val dir = new Directory(lformat("~A~A/",GlobalFileDirNames.default_specs_directory,spec_name))
    // The graph entry is built before the files are written, and it is stored only in the returned
    // copy.
    val new_dvg = dvg devspec_create(spec_name,used_specs,dir.truename)
    CreateUnit.create_spec_files(spec_name,spec_skel,dir);
    write_projectdir
    copy(new_dvg setDevmodified true)
  }

  /**
   * With None, the user picks the specification kind from the menu. A Some value skips that menu
   * and fixes part of the choices.
   */
  def devinput_create_spec_arg(opt_create_type: Option[CreateSpecType] = None) : Devinfo = {
    val dvg=devinfodvg
    // Creation is refused while the development graph has unsaved changes.
    if (!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    val sorted_ex_specs = sort_strings(dvg.devspecnames)
    // Existing names are passed lowercased to the name check. The module path lowercases them
    // too and compares the new name lowercased.
    val spec_name = read_new_name_check("Specification",
                                        lformat("Enter a new name for the specification.~%~\n                                       Existing specifications are:" +
                                                 "~2%~A",format_stringlist(3,sorted_ex_specs)),
                                        sorted_ex_specs map (_.toLowerCase),check_specname)
    val used_skel = opt_create_type match {
      case None => CreateUnit.get_used_specs(sorted_ex_specs)
      case Some(create_type) => create_type match {
        // Enriched, data and data ASM specifications take the given names as they are, with no
        // dialog.
        case CreateEnrichedSpec(unit_names) =>
          val used_specs = unit_names.map(_.name)
          (used_specs, InstallSkels.get_skel_enrichedspec(used_specs))
        case CreateDataSpec(used_unit_names) =>
          val used_specs = used_unit_names.map(_.name)
          (used_specs, InstallSkels.get_skel_basicdataspec(used_specs))
        // The given names fill only the used part of the list; the parameter is still chosen in a
        // dialog. An empty list also makes the dialog ask for the used specifications.
        case CreateGenericDataSpec(used_unit_names) =>
          val used_specs = CreateUnit.get_used_gendataspec(sorted_ex_specs,
            used_unit_names.map(_.name))
          (used_specs, InstallSkels.get_skel_gendataspec(used_specs))
        case CreateComplexSpec(used_unit_names) =>
          val (param_used_specs, param_count) = CreateUnit.get_used_complexspec(sorted_ex_specs,
            used_unit_names.map(_.name))
          (param_used_specs, InstallSkels.get_skel_complexspec(param_used_specs, param_count))
        case CreateDataASMSpec(used_unit_names) =>
          val used_specs = used_unit_names.map(_.name)
          (used_specs, InstallSkels.get_skel_dataasmspec(used_specs))
        // Export and import are still chosen by the user; the given names become the used
        // specifications after them.
        case CreateASMRefinementSpec(used_unit_names) =>
          val exp_imp_used_specs = CreateUnit.get_used_asmrefinementspec(
            sorted_ex_specs, used_unit_names.map(_.name))
          (exp_imp_used_specs, InstallSkels.get_skel_asmrefinementspec(exp_imp_used_specs))
        // The given unit becomes the specification to actualize, and the actual specifications are
        // still selected in a dialog.
        case CreateActualizedSpec(unit_name) =>
          val used_specs = CreateUnit.get_used_actualizedspec(
            sorted_ex_specs, Some(unit_name.name))
          (used_specs, InstallSkels.get_skel_actualizedspec(used_specs))
        case CreateInstantiatedSpec(unit_name) =>
          val (used_specs, n) = CreateUnit.get_used_instantiatedspec(
            sorted_ex_specs, Some(unit_name.name))
          (used_specs, InstallSkels.get_skel_instantiatedspec(used_specs, n))
        // The reduction, reduced and renaming kinds use the single given unit as the whole used
        // list, with no dialog.
        case CreateDataASMReductionSpec(unit_name) =>
          val dataasm_specs = List(unit_name.name)
          (dataasm_specs, InstallSkels.get_skel_asmreductionspec(dataasm_specs))
        case CreateReducedDataASMSpec(reduction_spec) =>
          val reduction_specs = List(reduction_spec.name)
          (reduction_specs, InstallSkels.get_skel_reducedasmspec(reduction_specs))
        case CreateDataASMRenamingSpec(unit_name) =>
          val dataasm_specs = List(unit_name.name)
          (dataasm_specs, InstallSkels.get_skel_asmrenamingspec(dataasm_specs))
        case CreateBasicSpec(unit_names) =>
          // a copy of the given specification (else the one selected in the graph): its used
          // specifications and the text of its specification file
          val copied = unit_names.headOption.map(_.name).getOrElse(OutputFunctions.get_one_selection(
            "Select the specification to copy by clicking on it in the graph.", sorted_ex_specs))
          (dvg.get_devspec(copied).specusing, kiv.fileio.file.read_file_into_string(unitfile(Specname(copied))))
        // Generic specifications reuse the generic data selector: a parameter first, then the used
        // specifications.
        case CreateGenericSpec(used_unit_names) =>
          val used_specs = CreateUnit.get_used_gendataspec(sorted_ex_specs, used_unit_names.map(_.name))
          (used_specs, InstallSkels.get_skel_genspec(used_specs))
      }
    }
    devinput_create_spec_arg_nonint(spec_name, used_skel)
  }

  /**
   * Builds a new module from an export and an import specification chosen in the graph, then
   * writes its skeleton files.
   */
  def devinput_create_module : Devinfo = {
    val dvg=devinfodvg
    if (!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    val spec_names = dvg.devspecnames
    val ex_mods = dvg.devmodnames
    val mod_names = ex_mods map (_.toLowerCase)
    // The check is given the lowercased existing names. If the new name's lowercase form is
    // already taken, the name itself is put in front; for example, "Foo" with "foo" existing calls
    // check_name("Foo", "Foo" :: existing).
    val mo_name = read_new_name_check("Module",
                                     lformat("Enter a name for the module.~%~\n                                         Existing modules are:" +
                                              "~2%~A",format_stringlist(3,sort_strings(ex_mods))),
                                     mod_names,(name : String, ex : List[String]) =>
                                       kiv.util.LegalNames.check_name(name, if (ex.contains(name.toLowerCase)) name :: ex else ex))
    // The module root must exist before the module's own directory is created inside it.
    file.create_dir_til_ok(new Directory(GlobalFileDirNames.default_module_directory))
    val dir = new Directory(lformat("~A~A/",GlobalFileDirNames.default_module_directory,mo_name))
    // Both export and import are chosen from all specification names, and their directories are
    // placed under the default specs directory.
    val expspec_name = OutputFunctions.get_one_selection("Select the export specification by clicking on it in the graph.",spec_names)
    val expspec_dir = new Directory(lformat("~A~A/",GlobalFileDirNames.default_specs_directory,expspec_name))
    val impspec_name = OutputFunctions.get_one_selection("Select the import specification by clicking on it in the graph.",spec_names)
    val impspec_dir = new Directory(lformat("~A~A/",GlobalFileDirNames.default_specs_directory,impspec_name))
    // The graph gets the module entry first; the files are then written, and update_jgraph is
    // called on the new graph.
    val new_dvg = dvg devmod_create(mo_name,dir.truename,expspec_name,impspec_name)
    CreateUnit.install_new_module_skel(Modulelemmapt,mo_name,impspec_name,impspec_dir,expspec_name,expspec_dir,dir)
    write_projectdir
    new_dvg.update_jgraph()
    copy(new_dvg setDevmodified true)
  }

}
