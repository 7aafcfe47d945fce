/*
 * Moves units of a project's development graph from the created to the installed state.
 * install_spec loads a specification, checks its axioms for typos, generates its conditions and
 * writes a new lemma base. install_module loads a module with its import signature and builds its
 * theorem base before the graph registers it. The devinput entry points require an unmodified
 * graph, pick units by argument or from a multi-choice dialog, run the installers, rewrite the
 * project directory and return a copy of the Devinfo marked as modified. Batch specification
 * installation retries specs that were skipped because a spec they use was not yet installed.
 */
package kiv.project

import kiv.command.SimplifierCmd
import kiv.fileio.Directory
import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.lemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.module.{GenerateConditions, Module}
import kiv.printer.Prettyprint
import kiv.signature.SignatureFct
import kiv.util.{Basicfuns, Primitive}

/**
 * The self-type lets these methods use the surrounding Devinfo's devinfodvg, unitdir, loaders and
 * copy.
 */
trait InstallDevinfo {
  this: Devinfo =>

  /**
   * Retries loading until the module loads, stops with the first message from check_okmodule, and
   * sets the import signature as a side effect before returning the module.
   */
  def load_module_and_restriction(mod_name : String, dir : Directory) : Module = {
    DialogFct.write_status("Loading the module ...")
    val mod = this.load_module_til_ok(mod_name, dir, false)
    val ok_modu = mod.check_okmodule
    if(!ok_modu.isEmpty) Basicfuns.print_error_fail(ok_modu.get)
    DialogFct.write_status("Loading the restriction ...")
    SignatureFct.set_moduleimportsig(mod)
    mod
  }

  //Installation of a specification. Steps to perform: first check whether
  //the specification is already installed (must not be), load the specification
  //and install it in the dvg. Then load all axioms, generate the conditions
  //and create the theorem base.
  def install_spec(spec_name : String) : (Devgraph, List[String]) = {
    val dvg = this.devinfodvg
    val dev_spec = dvg.devget_spec(spec_name)
    val only_dvgp = dev_spec.libp
    // Installation only continues while the spec's status still reports it as created.
    if (!dev_spec.specstatus.unitcreatedp) Basicfuns.print_error_fail("The specification is installed.")
    if (!dvg.devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val dir = this.unitdir(Specname(spec_name))
    val lem_dir = dir.lemmadir_dir
    DialogFct.write_status("Loading the specification")
    val the_spec = load_specification_til_ok(spec_name, dir, false)
    // new_dvg already holds the installed spec and is flagged modified, while dvg remains the
    // graph from before; both abort paths below refresh dev_spec in the old dvg.
    val new_dvg = dvg.devspec_install(spec_name, the_spec, false).setDevmodified(true)
    val all_ax = the_spec.get_all_axiom_linfos_spec(false)
    DialogFct.write_status("Checking axiom ...")
    // Basic and generated data specs skip the check; for other specs mapremove keeps the messages
    // that check_linfo_for_possible_typos returns for the axioms.
    val ax_checks =
      if(the_spec.basicdataspecp || the_spec.gendataspecp)
        Nil
      else
        Primitive.mapremove((x : Lemmainfo0) => x.check_linfo_for_possible_typos, all_ax)
    // Declining the confirmation refreshes the unit in the old graph and fails, so new_dvg is
    // discarded.
    if (!ax_checks.isEmpty &&
      !Basicfuns.print_confirm(Prettyprint.xformat("The specification contains some axioms that may be not correct:~%~{~A~%~}~%Still continue? ", ax_checks))) {
      dvg.update_unit_dvgandjgraph(dev_spec)
      Basicfuns.fail()
    }
    // For a library spec (libp) only the graph is updated; no conditions, lemma base or lock file
    // are produced.
    if (only_dvgp) (new_dvg, Nil)
    else {
      DialogFct.write_status("Creating theorem base")
      val (all_vc, thms, axs_from_vcs) = GenerateConditions.generate_conditions_spec(spec_name, new_dvg)
      // Lemmas are ordered as spec axioms, axioms from conditions, theorems, then conditions. If
      // an axiom and a generated condition are both named c1, get_duplicates returns c1 and
      // installation stops before anything is written.
      val all_axs = all_ax ::: axs_from_vcs
      val all = all_axs ::: thms ::: all_vc
      val lemnas = all.map(_.lemmaname)
      val duplemnas = Primitive.get_duplicates(lemnas)
      if (!duplemnas.isEmpty) {
        dvg.update_unit_dvgandjgraph(dev_spec)
        Basicfuns.print_error_fail("Computed lemmabase for specification " + spec_name + " has duplicate names:" + duplemnas)
      }
      // The unchecked fast add relies on the duplicate-name check just above.
      val base = lemmabase.Basicfuns.init_lemma_directory(lem_dir).add_some_linfos_fast_nocheck(all);
      // Initial simplifier rules derived from the spec go into the base before it is saved to its
      // own lemma directory.
      val base1 = SimplifierCmd.add_initial_simplifierrules(the_spec, base)
      base1.save_lemmabase(base1.lemmadir)
      file.save_provedstatelocks_til_ok(Nil, dir)
      OutputFunctions.write_projectdir
      (new_dvg.setDevmodified(true), Nil)
    }
  }

  def install_module(mod_name : String) : Devgraph = {
    val dvg = this.devinfodvg
    val dir = this.unitdir(Modulename(mod_name))
    if (!dvg.devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    if (!dvg.devget_mod(mod_name).modstatus.unitcreatedp) Basicfuns.print_error_fail("The module is installed.")
    DialogFct.write_status("Loading the module ...")
    val the_modu = load_module_and_restriction(mod_name, dir)
    // The current signature of the implementation spec is passed to condition generation.
    val csig = the_modu.implemspec.specsignature.toCurrentsigWithKeep
    val lem_dir = dir.lemmadir_dir
    val (lembase, unipdls0) =
      // If condition generation fails, the second branch reports an error naming the lemma
      // directory.
      Basicfuns.orl(
        () =>  GenerateConditions.gen_and_save_enrich_or_normal_conditions(the_modu, dvg, lem_dir, csig),
        () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Installation of the theorem base failed for ~A.", lem_dir)))
    // The procedure declarations and the sequent lemmas of the new base are stored in the graph by
    // devmod_install.
    val unipdls = unipdls0.map(_.declprocdecl)
    val seqs = lembase.theseqlemmas.map(_.thelemma)
    val new_dvg = dvg.devmod_install(mod_name, the_modu, unipdls, seqs, false)
    OutputFunctions.write_projectdir
    new_dvg.setDevmodified(true)
  }

  def devinput_install_unit_arg(unit_name : Unitname) : Devinfo = {
    val dvg = this.devinfodvg
    if (!dvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val new_dvg =
      // For specs only the graph from install_spec is kept and its string list is dropped.
      if (unit_name.modulenamep) install_module(unit_name.name)
      else install_spec(unit_name.name)._1
    OutputFunctions.write_projectdir
    copy(new_dvg.setDevmodified(true))
  }

  /**
   * Works like devinput_install_unit_arg but also returns install_spec's string list; a module
   * always yields Nil.
   */
  def xdevinput_install_unit_arg_ext(unit_name : Unitname) : (Devinfo, List[String]) = {
    val dvg = this.devinfodvg
    if (!dvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val (new_dvg, errorlst) =
      if (unit_name.modulenamep) (install_module(unit_name.name), Nil)
      else install_spec(unit_name.name)
    OutputFunctions.write_projectdir
    (copy(new_dvg.setDevmodified(true)), errorlst)
  }

  //spec_l is the list of specifications to install, cont_l is the list
  //of specs to install in the next round, and contp is T if in the last
  //round some spec has been installed and it makes sense to try the
  //specs in cont_l again.
  def install_specification_ask2(spec_l : List[String], contp : Boolean, cont_l : List[String]) : Devgraph = {
    // Example: spec_l = [A, B], where A uses B. A fails devusedspec_okp and goes to cont_l, B
    // installs and sets contp, and the empty list then retries [A] with contp reset. A now
    // installs, and one more empty round ends the recursion.
    val dvg = this.devinfodvg
    if(spec_l.isEmpty && contp) this.install_specification_ask2(cont_l, false, Nil)
    else if(spec_l.isEmpty) dvg
    else if(!dvg.devusedspec_okp(spec_l.head)) install_specification_ask2(spec_l.tail, contp, spec_l.head::cont_l)
    else {
      val spname = spec_l.head
      DialogFct.write_status(Prettyprint.lformat("Installing specification ~A.", spname))
      val (test, new_dvg) =
        Basicfuns.orl(
          () => (true, install_spec(spname)._1),
          () => (false, dvg))
      // Each later round runs on a Devinfo holding new_dvg, so devinfodvg sees the earlier
      // installs.
      val new_devinfo = ((new_dvg : Devgraph) => this.copy(new_dvg))(new_dvg)
      // A failed install leaves contp unchanged; only a successful one allows a further retry
      // round.
      val new_contp = test || contp
      new_devinfo.install_specification_ask2(spec_l.tail, new_contp, cont_l)
    }
  }

  def devinput_install_specs_arg(unit_names : List[Unitname]) : Devinfo = {
    val dvg = this.devinfodvg
    if (!dvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    // With no arguments, the user chooses among the created specs.
    val install_specs =
      if(unit_names.nonEmpty)
        unit_names.map(_.name)
      else {
        val ex_specs = dvg.devcreatedspecs
        if (ex_specs.isEmpty)
          Basicfuns.print_error_anyfail("No more specifications to install.")
        val res =
          // A single candidate is taken without asking; otherwise choosing the "All
          // specifications" entry selects every created spec.
          if(1 == ex_specs.length) ex_specs
          else OutputFunctions.print_multichoice_list("Install which specifications?", "###  All specifications  ###"::ex_specs)._2
        // An empty choice fails without installing anything.
        if (res==Nil) Basicfuns.fail()
        if (res.head=="###  All specifications  ###") ex_specs else res
      }
    val new_dvg = install_specification_ask2(install_specs, false, Nil)
    // Success is judged by each spec's status in the resulting graph, so specs skipped or failed
    // are left out.
    val info_l = install_specs.filter(new_dvg.devget_spec(_).specstatus.unitinstalledp)
    // The longer message is used when some requested spec did not reach the installed state.
    if(install_specs == info_l)
    Basicfuns.print_info(
      Prettyprint.lformat("I have installed the following specifications:~%~\n                                                        ~{~A~%~}", info_l), "")
    else
    Basicfuns.print_info(
      Prettyprint.lformat("I have installed the following specifications:~%~\n                                                ~{~A~%~}~%~%~\n                                                The other specifications produced an error or ~%~\n                                                uses not installed specifications.", info_l), "")
    OutputFunctions.write_projectdir
    this.copy(new_dvg.setDevmodified(true))
  }

  def devinput_install_modules : Devinfo = {
    val dvg = this.devinfodvg
    if (!dvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val ex_mods = dvg.devcreatedmods
    if (ex_mods.isEmpty)
      Basicfuns.print_error_anyfail("All created modules are installed.")
    val res0 =
      if (1==ex_mods.length) ex_mods
      else OutputFunctions.print_multichoice_list("Install which modules?", "###  All modules  ###"::ex_mods)._2
    if (res0==Nil) Basicfuns.fail()
    val res = if (res0.head=="###  All modules  ###") ex_mods else res0
    // The modules are installed in the chosen order, each on a Devinfo holding the graph built so
    // far; a failing module leaves that graph unchanged and the fold goes on.
    val new_dvg =res.foldLeft(dvg)((dvg1, mo) => {
      DialogFct.write_status(Prettyprint.lformat("Installing module ~A.", mo))
        Basicfuns.orl( () => this.copy(dvg1).install_module(mo),
                       () => dvg1)})
    // As for specs, the report lists only modules whose status is now installed.
    val info_l = res.filter(new_dvg.devget_mod(_).modstatus.unitinstalledp)
    Basicfuns.print_info(Prettyprint.lformat("I have installed the following modules:~%~{~A~%~}", info_l), "");
    OutputFunctions.write_projectdir
    this.copy(new_dvg.setDevmodified(true))
  }

}
