/*
 * Builds new specification and module units for the project: dialogs ask which existing
 * specifications a new unit uses, and a skeleton text is produced for each specification kind. The
 * possible_spec_types table pairs each kind's menu label with its selection function and its
 * skeleton builder, and get_used_specs runs one row after the user picks a kind. The selection
 * functions return the chosen names in a fixed order, with any fixed-role specification first, and
 * sometimes a count that tells the builder where the parameter part ends. create_spec_files and
 * install_new_module_skel then create the unit's directory tree and write the skeleton files into
 * it.
 */
package kiv.project

import kiv.printer.Prettyprint.lformat
import kiv.gui.{DialogFct, OutputFunctions, file}
import kiv.gui.OutputFunctions.{get_one_selection, get_selections, print_buttonlist}
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.spec.InstallSkels
import kiv.util.Basicfuns.{fail, print_confirm, print_warning_anyfail, print_warning_fail}
import kiv.util.ListFct.sort_strings

object CreateUnit {
  /**
   * Asks nothing and returns an empty list whatever it is given.
   */
  def get_used_basicspec[A](all_specs: A) = List()

  /**
   * If the selection comes back empty, the user is asked whether to try again, and a yes calls
   * this method again. The tail call lets repeated retries run without growing the stack.
   */
  @scala.annotation.tailrec
  def get_used_enrichedspec(names: List[String]): List[String] = {
    if (names.isEmpty) print_warning_anyfail("You need at least one specification to enrich.")
    val res = get_selections("Select used specifications", names)
    if (!res.isEmpty) res else
      if (print_confirm(lformat("You must select at least one specification ~\n                                         for an enrichment.~2%Try again?")))
        get_used_enrichedspec(names) else fail
  }

  def get_used_basicdataspec(names: List[String]): List[String] =
    get_selections("Select used specifications", names)

  /**
   * The parameter specification always comes first in the result, followed by the used ones. A
   * non-empty used_spec_names is taken as given with no dialog; otherwise the user selects.
   * Example: parameter P and used [A, B] give [P, A, B].
   */
  def get_used_gendataspec(names: List[String], used_spec_names: List[String] = List()): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to use as the parameter.")
    val param_spec = get_one_selection("Select the parameter specification by clicking on it in the graph.",
                                       names)
    val used_specs = if (!used_spec_names.isEmpty) used_spec_names
                     else get_selections("Select used specifications", names)
    param_spec::used_specs
  }

  def get_used_asmrefinementspec(names: List[String], used_spec_names: List[String] = List()): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to use as export/import.")
    val export_spec = get_one_selection("Select the export specification by clicking on it in the graph.",
                                       names)
    val import_spec = get_one_selection("Select the import specification by clicking on it in the graph.",
                                       names)
    val used_specs = if (!used_spec_names.isEmpty) used_spec_names
                     else get_selections("Select used specifications", names)
    export_spec::import_spec::used_specs
  }

  def get_reduce_asm_spec(names: List[String], used_spec_names: List[String] = List()): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to reduce.")
    val to_reduce_spec = get_one_selection("Select the data asm specification you want to reduce by clicking on it in the graph.", names)
    List(to_reduce_spec)
  }

  def get_reduction_spec(names: List[String], used_spec_names: List[String] = List()): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to use as basis for a reduced data asm specification.")
    val reduction_spec = get_one_selection("Select the reduction specification you want to use as a basis for the reduced data asm specification by clicking on it in the graph.", names)
    List(reduction_spec)
  }

  def get_rename_asm_spec(names: List[String], used_spec_names: List[String] = List()): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to rename.")
    val to_rename_spec = get_one_selection("Select the data asm specification you want to rename by clicking on it in the graph.", names)
    List(to_rename_spec)
  }

  /**
   * Returns the parameter and used specifications in one list, together with the number of
   * parameters so the list can be split again. For example, parameters [P1, P2] and used [U] give
   * ([P1, P2, U], 2). With no names at all, no dialog opens and the result is (Nil, 0).
   */
  def get_used_complexspec(names: List[String], used_spec_names: List[String] = List()): (List[String],Int) =
    if (names.isEmpty) (List(),0)
    else {
      val param_specs = get_selections("Select the parameter specifications", names)
      val used_specs = if (!used_spec_names.isEmpty) used_spec_names
                       else get_selections("Select used specifications", names)
      (param_specs:::used_specs, param_specs.length)
    }

  /**
   * The specification to actualize is the given one when the option is set; otherwise the user
   * picks it. It heads the result, and the actual specifications follow.
   */
  def get_used_actualizedspec(names: List[String], opt_actualized_spec: Option[String] = None): List[String] = {
    if (names.length<1) print_warning_fail("You need at least one specifications for an actualization.")
    val res1 = opt_actualized_spec getOrElse get_one_selection("Select the specification to actualize by clicking on it in the graph.", names)
    val res2 = get_selections("Select the actual specifications", names)
    res1::res2
  }

  def get_used_renamedspec(names: List[String]): List[String] = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to rename.")
    val res = get_one_selection("Select the specification for renaming by clicking on it in the graph.", names)
    List(res)
  }

  def get_used_instantiatedspec(names: List[String], opt_instantiated_spec: Option[String] = None): (List[String],Int) = {
    if (names.length<1) print_warning_fail("You need at least one specification for an instantiation.")
    val res1 = opt_instantiated_spec getOrElse get_one_selection("Select the specification to instantiate by clicking on it in the graph.", names)
    val res2a = get_selections("Select the parameter specifications (if any)", names)
    // If the parameter selection is exactly the instantiated specification alone, it counts as no
    // parameters. So selecting [I] with actuals [A] gives ([I, A], 0).
    val res2 = if (res2a==List(res1)) List() else res2a
    val res3 = get_selections("Select the actual specifications", names)
    (res2:::(res1::res3), res2.length)
  }

  def get_used_asmsubstitutionspec(names: List[String], contextspec: Option[String]=None): (String, String) = {
    if (names.isEmpty) print_warning_fail("You don't have any specifications to substitute/use as substitution.")
    // A given context specification skips the first dialog; the substitution specification is
    // always chosen by the user.
    val context_spec = contextspec getOrElse get_one_selection("Select the context data asm specification by clicking on it in the graph.", names)
    val subst_spec = get_one_selection("Select the substitution data asm refinement specification by clicking on it in the graph.", names)
    (context_spec, subst_spec)
  }

  /**
   * With an empty name list, no dialog opens and the result is empty.
   */
  def get_used_anyspec(names: List[String]) =
    if (names.isEmpty) List() else get_selections("Select the specifications you will use", names)

  /**
   * Each row is (menu label, selector, skeleton builder), and get_used_specs picks a row by its
   * position, so the row order must match the button order. Selectors that return a plain list are
   * wrapped with count 0. The complex and instantiated rows produce their own count, and their
   * builders take it. The basic specification builder is not passed the used list.
   */
  val possible_spec_types = List[(String,List[String]=>(List[String],Int),(List[String],Int)=>String)](
     ("enriched specification",spn=>(get_used_enrichedspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_enrichedspec(usps)),
     ("data specification",spn=>(get_used_basicdataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_basicdataspec(usps)),
     ("generic data specification",spn=>(get_used_gendataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_gendataspec(usps)),
     ("complex specification",spn=>get_used_complexspec(spn),InstallSkels.get_skel_complexspec),
     ("basic specification",spn=>(get_used_basicspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_basicspec),
     ("generic specification",spn=>(get_used_gendataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_genspec(usps)),
     ("actualized specification",spn=>(get_used_actualizedspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_actualizedspec(usps)),
     ("renamed specification",spn=>(get_used_renamedspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_renamedspec(usps)),
	 ("instantiated specification",get_used_instantiatedspec(_, None),InstallSkels.get_skel_instantiatedspec),
	 ("asm specification",spn=>(get_used_basicdataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_asmspec(usps)),
	 ("data asm specification",spn=>(get_used_basicdataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_dataasmspec(usps)),
	 ("asm refinement specification",spn=>(get_used_asmrefinementspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_asmrefinementspec(usps)),
	 ("asm reduction specification",spn=>(get_reduce_asm_spec(spn),0),
	      (usps,n) => InstallSkels.get_skel_asmreductionspec(usps)),
	 ("reduced data asm specification",spn=>(get_reduction_spec(spn),0),
	      (usps,n) => InstallSkels.get_skel_reducedasmspec(usps)),
	 ("asm renaming specification",spn=>(get_rename_asm_spec(spn),0),
	      (usps,n) => InstallSkels.get_skel_asmrenamingspec(usps)),
	 ("automaton specification",spn=>(get_used_basicdataspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_automatonspec(usps)),
	 ("automaton refinement",spn=>(get_used_asmrefinementspec(spn),0),
	      (usps,n) => InstallSkels.get_skel_automatonrefinement(usps)))

  /**
   * Shows the row labels as buttons and runs the chosen row, returning the used specifications
   * together with the skeleton text.
   */
  def get_used_specs(ex_specs: List[String]): (List[String],String) = {
    val names = possible_spec_types map (_._1)
    val res = print_buttonlist("Specification Type", "Create what type of specification?", names)._1
    // The index from print_buttonlist is treated as 1-based, hence res-1.
    val (_,selectusedspecs,createskeleton) = possible_spec_types(res-1)
    // Existing names are sorted so that the selection dialogs list them alphabetically.
    val spec_names = sort_strings(ex_specs)
    val (used_specs,splitno) = selectusedspecs(spec_names)
    val the_skel = createskeleton(used_specs,splitno)
    (used_specs,the_skel)
  }

  /**
   * File paths are formed by appending each file name straight onto the directory's truename.
   */
  def create_spec_files[A](spec_name: A, spec_skel: String, dirdir: Directory) {
    val dir=dirdir.truename
    val spec_file = lformat("~A~A",dir,GlobalFileDirNames.specification_file_name)
    val sequents_file = lformat("~A~A",dir,GlobalFileDirNames.sequents_file_name)
    DialogFct.write_status("Creating the specification ...")
    // The default specs directory is created first, so that the unit's own directory and its
    // proofs, lemma and export subdirectories can be made inside it.
    if (!kiv.fileio.file.file_existsp(GlobalFileDirNames.default_specs_directory))
      file.create_dir_til_ok(new Directory(GlobalFileDirNames.default_specs_directory))
    file.create_dir_til_ok(dirdir)
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.proofs_subdirectory)))
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.lemma_subdirectory)))
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.export_subdirectory)))
    // Each file is written only when neither it nor a ".utf8" variant already exists. Running this
    // again over an existing directory therefore keeps its files unchanged.
    if (!(kiv.fileio.file.file_existsp(spec_file) || kiv.fileio.file.file_existsp(spec_file + ".utf8")))
      file.overwrite_til_ok(spec_skel,spec_file)
    if (!(kiv.fileio.file.file_existsp(sequents_file) || kiv.fileio.file.file_existsp(sequents_file + ".utf8")))
      // The sequents skeleton receives the name through toString, because spec_name has a generic
      // type.
      file.overwrite_til_ok(InstallSkels.spec_sequents_skel(spec_name.toString,dirdir),sequents_file)
    val patfilename = lformat("~A~A",dir,GlobalFileDirNames.patterns_file_name)
    if (!(kiv.fileio.file.file_existsp(patfilename) || kiv.fileio.file.file_existsp(patfilename + ".utf8")))
      file.overwrite_til_ok(InstallSkels.patterns_skel(dirdir),patfilename)
    val fmasfilename = lformat("~A~A",dir,GlobalFileDirNames.fmas_file_name)
    if (!(kiv.fileio.file.file_existsp(fmasfilename) || kiv.fileio.file.file_existsp(fmasfilename + ".utf8")))
      file.overwrite_til_ok(InstallSkels.fmas_skel,fmasfilename)
    val declsfilename = lformat("~A~A",dir,GlobalFileDirNames.decls_file_name)
    if (!(kiv.fileio.file.file_existsp(declsfilename) || kiv.fileio.file.file_existsp(declsfilename + ".utf8")))
      file.overwrite_til_ok(InstallSkels.decls_skel,declsfilename)
    val conffilename = lformat("~A~A",dir,GlobalFileDirNames.config_file_name)
    if (!(kiv.fileio.file.file_existsp(conffilename) || kiv.fileio.file.file_existsp(conffilename + ".utf8")))
      file.overwrite_til_ok(InstallSkels.config_unit_skel,conffilename)
  }

  /**
   * Unlike create_spec_files, this writes every file unconditionally, replacing any existing
   * content. It also does not create the default module directory; its caller does that.
   */
  def install_new_module_skel[A,B,C,D](pty: A, mod_name:B, imp_name: String,imp_dir:C,
                                       exp_name: String, exp_dir:D, dirdir: Directory) {
    val dir=dirdir.truename
    file.create_dir_til_ok(dirdir)
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.proofs_subdirectory)))
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.export_subdirectory)))
    file.create_dir_til_ok(new Directory(lformat("~A~A",dir,GlobalFileDirNames.lemma_subdirectory)))
    // The module skeleton receives the export name before the import name.
    file.overwrite_til_ok(InstallSkels.module_skel(List(exp_name,imp_name)),
                          lformat("~A~A",dir,GlobalFileDirNames.module_file_name))
    file.overwrite_til_ok(InstallSkels.patterns_skel(dirdir),
                          lformat("~A~A",dir,GlobalFileDirNames.patterns_file_name))
    file.overwrite_til_ok(InstallSkels.mod_sequents_skel(mod_name,dirdir),
                          lformat("~A~A",dir,GlobalFileDirNames.sequents_file_name))
    file.overwrite_til_ok(InstallSkels.fmas_skel,
                          lformat("~A~A",dir,GlobalFileDirNames.fmas_file_name))
    file.overwrite_til_ok(InstallSkels.decls_skel,
                          lformat("~A~A",dir,GlobalFileDirNames.decls_file_name))
    // The project directory is written after all module files are in place.
    OutputFunctions.write_projectdir
  }

}
