/*
 * Turns each front-end command into work on a Devinfo state. The self-type lets the trait call
 * Devinfo's own members directly: copy, put_unitinfo, set_devinfosysinfo and the many devinput_*
 * functions. Commands that change the state pass their result through done, which sets
 * devinforetryp. Commands that only display something call print_info or show_info and then fail,
 * so the state is left as it was. Theorem-base edits go through with_base, which keeps the unit's
 * sysinfo, the front end and the save button in step with the new base. Feature edits also go
 * through change_features, which recomputes the simplifier data. Some commands, such as the replay
 * and prove-some commands, do not do the work themselves: they queue CosiCommands with
 * add_currentdevcommands_plus, and the command loop runs them in its later steps.
 */
package kiv.kivstate

import kiv.command._
import kiv.communication.{CosiCommand, KIVInterface}
import kiv.expr.Expr
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, file}
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.heuristic.{Heuinfo, PatternEntries}
import kiv.lemmabase.{AddLemma, Lemmabase, Lemmainfo0, LemmainfoList, Userlemma}
import kiv.printer.Prettyprint.lformat
import kiv.project._
import kiv.proof._
import kiv.proofreuse.Nodeinfo
import kiv.rule.{Emptyarg, KivRules, Oktestres}
import kiv.spec.{Theorem, TheoremList}
import kiv.util.Basicfuns.{fail, orl, print_confirm, print_info, print_info_fail, print_warning_fail, show_info}

/**
 * The engine's implementation of the commands of the front end (KIVInterface): each command
 * calls the function of the engine that does its work. A command that changed the state returns
 * the new state marked with devinforetryp, so the command loop takes a new step with it (runs
 * heuristics and queued commands, shows the new goal). Commands that only show something end
 * with fail (the state stays as it is).
 */
trait KIVInterfaceDevinfo extends KIVInterface { self: Devinfo =>

  /** The new state after a command. */
  private def done(devinfo: Devinfo): KIVInterface = devinfo.copy(devinforetryp = true)

  /** The state with the theorem base of the current unit replaced. */
  private def with_base(base: Lemmabase): Devinfo = {
    // The unit info is read from this state. The new base replaces the old one, and the new state
    // is then built from this state with the changed unit info.
    val unit_info = get_unitinfo
    // The sysinfo is marked as holding a modified base, and its lemma hierarchy is recomputed from
    // the new base. Without this, the hierarchy would still describe the old theorems while the
    // unit holds the new ones.
    val sysinfo = unit_info.unitinfosysinfo.setBasemodifiedp(true).compute_lemma_hierarchy_sysinfo(base)
    val devinfo = put_unitinfo(unit_info.copy(unitinfobase = base, unitinfosysinfo = sysinfo))
    // The base is sent to the front end and the save button is enabled only after put_unitinfo has
    // run. Both calls are made on the new state, so the front end shows the new base and not the
    // old one.
    devinfo.dlg_send_current_theorembase
    devinfo.enable_theorembase_save_button
    devinfo
  }

  /** Lets the user choose some of the names. */
  private def choose_names(title: String, names: List[String]): List[String] = {
    // With an empty list there is nothing to offer, so the command ends here and the dialog is
    // never opened.
    if (names.isEmpty) print_info_fail("There is nothing to choose from.", "")
    // The dialog returns the chosen positions as the first part of a pair. Only that part is used
    // here.
    val sel = OutputFunctions.print_multichoice_list(title, names)._1
    // If the user chooses nothing, the command ends without a change, because fail leaves the
    // state as it was.
    if (sel.isEmpty) fail()
    // The chosen positions count from 1, so each is shifted down by one to index the list. For
    // example, choosing the second entry of List("a","b","c") gives position 2, which becomes
    // names(1) = "b".
    sel.map(i => names(i - 1))
  }

  /**
   * These are the names of all theorems of the current base, sorted alphabetically. Several
   * dialogs offer this list.
   */
  private def lemmanames: List[String] = devinfobase.thelemmas.map(_.lemmaname).sorted

  /** Runs the commands on this state, one after the other. */
  private def run_commands(coms: List[CosiCommand]): Devinfo = done(execute_commands(coms)).asInstanceOf[Devinfo]

  /* ============================== project ============================== */

  def Save(): KIVInterface = {
    // Lemmas are saved only when a unit is current. Without a current unit the state is kept as it
    // is. In both cases the development graph is then saved, if it needs saving.
    val devinfo = if (devinfocurrentunitp) devinput_save_lemmas else this
    done(devinfo.save_devgraph_if_necessary())
  }

  def changeProjectname(): KIVInterface = {
    // The dialog asks for the new name. The current project name is passed to it as its list of
    // names.
    val name = OutputFunctions.read_new_name("Project Name", lformat("Enter the new name of project ~A:", projectname), List(projectname))
    // The graph takes the new name and is marked modified. save_devgraph_til_ok repeats the save
    // until it succeeds, so the new name is on disk before the list of projects is rewritten.
    val dvg = devinfodvg.setProjectname(name).setDevmodified(true).save_devgraph_til_ok
    kiv.graph.DevGraphUpdate.changeProjectname(projectname, name)
    // the entry of this project (its name and directory) in the list of projects gets the new name
    def thisproject(pname: String, path: String): Boolean =
      // If the path cannot be resolved, orl turns the failure into false. An entry matches only if
      // it has this project's name and its directory is the current working directory. Another
      // project with the same name but in another directory is therefore left alone.
      pname == projectname && orl(() => file.true_filename(path) == file.pwd(), () => false)
    // The projects file is rewritten only if it exists. Without the file, only the in-memory list
    // of projects gets the new name.
    val projectsfile = GlobalFileDirNames.cosi_projects_file_name
    if (file.file_existsp(projectsfile))
      // The split limit of -1 keeps trailing empty strings. This means a final newline in the file
      // survives when the lines are joined again with mkString.
      kiv.gui.file.overwrite_til_ok(file.read_file_into_string(projectsfile).split("\n", -1).map { line =>
        // Only lines with exactly three whitespace-separated fields are candidates. Blank lines,
        // comments and lines with another layout fall through to the default case unchanged.
        line.trim.split("\\s+").toList match {
          // The matching line is written again in fixed-width columns of 29, 49 and 8 characters.
          // Only the name changes; the path and type are kept as they were.
          case List(pname, path, ty) if thisproject(pname, path) => lformat("~29A ~49A ~8A", name, path, ty)
          case _ => line
        }
      }.mkString("\n"), projectsfile)
    // The in-memory list of projects is updated with the same thisproject test as the file, so
    // both give the new name to the same entry.
    val devinfo = copy(devinfodvg = dvg, devinfoprojects = devinfoprojects.map(p => if (thisproject(p.name, p.path)) p.copy(name = name) else p))
    OutputFunctions.write_projectdir_plus(devinfo)
    // The window is corrected on the new state, after the state has been written out.
    devinfo.correct_window
    done(devinfo)
  }

  /**
   * Imports units of another project: the units of its development graph (the named ones, or
   * all) are added to this project's graph with their directories.
   */
  def Import(dir_sels: Option[(String, List[String])]): KIVInterface = {
    // Given arguments are used as they are. With None, a dialog asks for the project directory,
    // and all of its units are imported (the name list is empty).
    val (dir, names) = dir_sels match {
      case Some(ds) => ds
      case None =>
        // The dialog offers each known project as "name  (path)" and returns the path. The user
        // may also type a directory, which ProjectValidator checks.
        val d = DialogFct.select_elem[String]("Directory",
          lformat("Select the project to import units from, or enter its directory.~2%You can use the prefix ? (e.g. ?/myProject) which expands to the default~%project directory ~A", file.expand_filename("?/")),
          devinfoprojects.map(p => (lformat("~A  (~A)", p.name, p.path), p.path)), kiv.communication.ProjectValidator, true)
        (d, Nil)
    }
    // The working directory is remembered here so that the try/finally below can return to it.
    val olddir = file.pwd()
    // The other project's graph is loaded from inside its directory. The finally block changes
    // back even if loading fails, so later relative paths still point into this project.
    val xdvg = try { file.cd(dir); DevgraphFct.load_devgraph_til_ok() } finally file.cd(olddir)
    // only installed units can be added (their specifications are installed here)
    val specs = (if (names.isEmpty) xdvg.devspecnames else names.filter(xdvg.devspecnames.contains)).filter(xdvg.devinstalledspecs.contains)
    // Modules are chosen in the same way, matched by modname, and then filtered to the installed
    // ones.
    val mods = (if (names.isEmpty) xdvg.devmodlist.map(_.modname) else names.filter(n => xdvg.devmodlist.exists(_.modname == n)))
      .filter(xdvg.devinstalledmods.contains)
    // The command ends with a warning when neither an installed specification nor an installed
    // module remains.
    if (specs.isEmpty && mods.isEmpty) print_warning_fail(lformat("There are no installed units to import in ~A.", dir))
    // The directory is expanded first, so a "?/" prefix is stored as the full project directory
    // and not as the shorthand.
    val dvg = devinfodvg.add_workx(specs, mods, xdvg, file.expand_filename(dir), this).setDevmodified(true)
    val devinfo = copy(devinfodvg = dvg).save_devgraph_if_necessary()
    OutputFunctions.write_projectdir_plus(devinfo)
    done(devinfo)
  }

  /** Reloads all specifications (signatures, axioms and theorems are made anew). */
  def AddUnits(): KIVInterface = {
    // devreloadspecs returns four values. Only the fourth, the updated graph, is used. The reload
    // covers every specification name of the graph.
    val (_, _, _, dvg) = devinfodvg.devreloadspecs(devinfodvg.devspecnames, this)
    val devinfo = copy(devinfodvg = dvg).save_devgraph_if_necessary()
    OutputFunctions.write_projectdir_plus(devinfo)
    done(devinfo)
  }

  /** With no units named (the Project menu) the user chooses among the units that can. */
  def EnterProvedState(unitnames: List[Unitname]): KIVInterface =
    // An empty list, which is what the Project menu sends, lets the user choose. A non-empty list
    // acts on exactly those units. The same rule holds for the locked-state and leave commands
    // below.
    done(if (unitnames.isEmpty) devinput_enter_proved_state_unit else devinput_enter_proved_state_arg(unitnames))
  def EnterProvedStateSpecification(): KIVInterface = done(devinput_enter_proved_state_specification)
  def EnterProvedStateModule(): KIVInterface = done(devinput_enter_proved_state_module)
  def EnterProvedStateCurrent(): KIVInterface = done(devinput_enter_proved_state_current)
  def EnterLockedState(unitnames: List[Unitname]): KIVInterface =
    done(if (unitnames.isEmpty) devinput_enter_locked_state_unit else devinput_enter_locked_state_arg(unitnames))
  def EnterLockedStateSpecification(): KIVInterface = done(devinput_enter_locked_state_specification)
  def EnterLockedStateModule(): KIVInterface = done(devinput_enter_locked_state_module)
  def EnterLockedStateCurrent(): KIVInterface = done(devinput_enter_locked_state_current)
  def LeaveProvedState(unitnames: List[Unitname]): KIVInterface =
    done(if (unitnames.isEmpty) devinput_leave_proved_state_unit else devinput_leave_proved_state_arg(unitnames))
  def LeaveProvedStateSpecification(): KIVInterface = done(devinput_leave_proved_state_specification)
  def LeaveProvedStateModule(): KIVInterface = done(devinput_leave_proved_state_module)
  def LeaveProvedStateCurrent(): KIVInterface = done(devinput_leave_proved_state_current)

  /** Locked and proved state are left the same way (the locks of the units are removed). */
  def LeaveLockedState(unitnames: List[Unitname]): KIVInterface = LeaveProvedState(unitnames)
  def LeaveLockedStateSpecification(): KIVInterface = LeaveProvedStateSpecification()
  def LeaveLockedStateModule(): KIVInterface = LeaveProvedStateModule()
  def LeaveLockedStateCurrent(): KIVInterface = LeaveProvedStateCurrent()

  def WorkOnUnit(unitname: Option[Unitname]): KIVInterface = unitname match {
    case Some(u) => done(devinput_work_on_unit_arg(u))
    case None => done(devinput_work_on_unit)
  }
  def WorkOnSpecification(): KIVInterface = done(devinput_work_on_specification)
  def WorkOnModule(): KIVInterface = done(devinput_work_on_module)

  def PrintSpecification(): KIVInterface = done(devinput_latex_and_save_spec)
  def PrintModule(): KIVInterface = done(devinput_latex_mod)

  /** Checks the specifications of the libraries (reloads them). */
  def checkLibraries(): KIVInterface = {
    // Library specifications are those whose devspec has libp set. Modules are not reloaded here.
    val libs = devinfodvg.devspeclist.filter(_.libp).map(_.specname)
    // The command ends with a message when the project has no library specifications.
    if (libs.isEmpty) print_info_fail("The project uses no libraries.", "")
    val (_, _, _, dvg) = devinfodvg.devreloadspecs(libs, this)
    done(copy(devinfodvg = dvg).save_devgraph_if_necessary())
  }

  /** Checks the specifications of the project (reloads them). */
  def checkSpecifications(): KIVInterface = {
    // Non-library specifications are reloaded. There is no check for an empty list, so with no
    // such specifications an empty list is passed to devreloadspecs.
    val specs = devinfodvg.devspeclist.filterNot(_.libp).map(_.specname)
    val (_, _, _, dvg) = devinfodvg.devreloadspecs(specs, this)
    done(copy(devinfodvg = dvg).save_devgraph_if_necessary())
  }

  /**
   * Ends the work: the proofs and theorem bases of the loaded units are saved (if the user
   * wants to), their directories unlocked, the development graph saved; then the command loop
   * ends and the front end closes.
   */
  def ExitKIV(): KIVInterface = {
    // The units are discarded (their proofs and bases are saved if the user wants) and the graph
    // is saved. This happens before the exit request, so nothing is lost when the loop stops.
    val devinfo = devinput_discard_all_units_arg.save_devgraph_if_necessary()
    // The exit is requested from StartKIV first, and the front end is then closed. The returned
    // state is still marked with done.
    StartKIV.request_exit()
    DialogFct.exit_kiv()
    done(devinfo)
  }

  def latexPrintSpecifications(): KIVInterface = done(devinput_latex_all_specs)
  def latexPrintModules(): KIVInterface = done(devinput_latex_all_mods)
  def latexPrintShortLemmaInfos(): KIVInterface = done(devinput_latex_lemma_statistics)
  def latexPrintSymbolTable(): KIVInterface = done(devinput_print_symbol_table)

  /** Statistics of the proofs of the project (interactions and steps of each unit). */
  def viewProjectStatistics(): KIVInterface = {
    // Library units are skipped. Each remaining unit gives exactly one line of text.
    val lines = for (du <- devinfodvg.devunits if !du.libp) yield {
      // Any failure while loading a unit's base becomes None. That unit's line then reads "no
      // theorem base", instead of the whole statistic failing.
      val base = orl(() => Some(kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(unitlemmadir(du.unitname))), () => None)
      base match {
        case Some(b) =>
          val linfos = LemmainfoList.toLemmainfoList(b.thelemmas)
          // The statistic returns a pair with the steps first and the interactions second. The
          // printed line shows them in the opposite order.
          val (steps, interactions) = linfos.statistic_steps_and_interactions
          lformat("~A: ~A theorems, ~A proved, ~A axioms, ~A interactions, ~A steps", du.unitname.pp_unitname,
            linfos.statistic_theorems.length, linfos.statistic_proved_count, linfos.statistic_axiom_count, interactions, steps)
        case None => lformat("~A: no theorem base", du.unitname.pp_unitname)
      }
    }
    // The text is shown, and fail then leaves the state unchanged. The same pattern ends every
    // view command that follows.
    print_info("Project statistics", lines.mkString("\n"))
    fail()
  }

  def viewStatistic(): KIVInterface = devinput_statistics
  def viewSpecifications(): KIVInterface = devinput_install_show_specs
  def viewSpecification(): KIVInterface = {
    val sysinfo = devinfosysinfo
    val data = sysinfo.sysdatas
    // For a module unit, the export specification of the module is shown. The cast assumes that
    // the data of a module unit is a Datamodule. For any other unit, its dataspec is shown.
    val the_spec = if (sysinfo.is_modulept) data.datadata.asInstanceOf[Datamodule].datmodule.exportspec else data.dataspec
    print_info(lformat("Specification ~A", data.modulename), lformat("~A", the_spec))
    fail()
  }
  def viewSpecTheorems(): KIVInterface = {
    val specbases = devinfosysinfo.sysdatas.speclemmabases
    if (specbases.isEmpty) print_info_fail("This unit uses no specifications.", "")
    // One block is built for each instance base of each used specification. The instance name is
    // added in parentheses only when it is not empty.
    val texts = for (specbase <- specbases; instbase <- specbase.speclbbases)
      yield lformat("Theorems of ~A~A:~%~{~A~%~}", specbase.speclbname,
                    if (instbase.instlbname.isEmpty) "" else lformat(" (~A)", instbase.instlbname),
                    instbase.instlbbase.thelemmas.sortBy(_.lemmaname).map(l => lformat("~A: ~A", l.lemmaname, IOFunctions.lemma_status(l))))
    print_info("Spec theorems", texts.mkString("\n"))
    fail()
  }
  def viewSMTTheorems(): KIVInterface = {
    // The theorems shown are those whose features include "smt". Only their names are listed,
    // sorted.
    val linfos = devinfobase.thelemmas.filter(_.simpfeatures.contains("smt"))
    print_info("SMT theorems", linfos.map(_.lemmaname).sorted.mkString("\n"))
    fail()
  }
  def viewSpecInfos(): KIVInterface = {
    // An empty list prints as "none". Any other list is pretty-printed and joined with commas.
    def items(xs: List[Any]): String = if (xs.isEmpty) "none" else xs.map(kiv.printer.Prettyprint.xpp).mkString(", ")
    val texts = choose_names("Show the properties of which theorems?", lemmanames).map { name =>
      // Each chosen name comes from lemmanames of this same base, so find returns the theorem that
      // the get reads.
      val l = devinfobase.thelemmas.find(_.lemmaname == name).get
      lformat("~A: ~A~%  used for: ~A~%  SMT patterns: ~A~%  SMT no patterns: ~A~%  SMT dependencies: ~A",
              name, l.lemmatype.pp_lemmatype, items(l.simpfeatures), items(l.pattern), items(l.nopattern),
              items(l.otherDependencies.map(d => d.lemmaname + (if (d.specname.isEmpty) "" else " of " + d.specname))))
    }
    print_info("Spec info", texts.mkString("\n\n"))
    fail()
  }
  def viewSMTInfos(): KIVInterface = {
    val linfos = devinfobase.thelemmas.filter(_.smtinfos.isDefined)
    print_info("SMT infos", linfos.map(l => lformat("~A: ~A", l.lemmaname, l.smtinfos.get)).mkString("\n"))
    fail()
  }
  def viewOpHierarchy(): KIVInterface = {
    // Only the first part of the hierarchy pair is used. It maps each operation to the operations
    // it calls. Both the callee lists and the resulting lines are sorted.
    val (calls, _) = devinfosysinfo.sysdatas.defophierarchy
    print_info("Operation hierarchy", calls.toList.map(x => lformat("~A calls ~{~A~^, ~}", x._1.pprint, x._2.toList.map(_.pprint).sorted)).sorted.mkString("\n"))
    fail()
  }
  def viewModules(): KIVInterface = devinput_install_show_modules
  def viewTheoremBases(): KIVInterface = devinput_view_lemma_base
  def viewEverythingProved(): KIVInterface = {
    val dvg = devinfodvg
    // Only specifications can count as used. A specification is used if another unit uses it, or
    // if a module exports or imports it. Modules are therefore always shown as "not used".
    def used(du: Devunit): Boolean = du.unitname.specnamep &&
      (dvg.devusersof(du.unitname.name).nonEmpty || dvg.devmodlist.exists(m => m.modexport == du.unitname.name || m.modimport == du.unitname.name))
    val lines = dvg.devunits.map(du => lformat("~A: ~A, ~A", du.unitname.pp_unitname, IOFunctions.pp_unitstatus(du.unitstatus),
      if (used(du)) "used" else "not used"))
    print_info("Units", lines.mkString("\n"))
    fail()
  }

  def editUnit(unit: Unitname): KIVInterface = devinput_edit_unit_arg(unit)
  def EditSpecification(): KIVInterface = devinput_edit_specification_ask
  def EditThisSpecification(): KIVInterface = devinput_edit_this_unit
  def editModule(): KIVInterface = devinput_edit_module_ask

  /** Renames a specification or a module of the project (in the development graph and its directory). */
  def renameUnit(unit: Unitname, newName: Option[String]): KIVInterface = {
    // Renaming is refused while the unit is open, so that no open unit info keeps the old name.
    if (devinfounits.exists(_.unitinfoname == unit)) print_warning_fail("Close the unit first.")
    // The new name is checked only against the names of the same kind: specification names for a
    // specification, module names for a module.
    val names = if (unit.specnamep) devinfodvg.devspecnames else devinfodvg.devmodnames
    // Without a given name, the dialog asks for one. The same-kind names are passed to it as its
    // list.
    val name = newName.getOrElse(OutputFunctions.read_new_name("Rename", lformat("Enter the new name of ~A:", unit.name), names))
    // Both given and typed names are checked, so a clash fails before anything is changed.
    if (names.contains(name)) print_warning_fail(lformat("There is a unit ~A already.", name))
    // The old directory is resolved before the graph is renamed. The rename of the directory below
    // needs this old path.
    val olddir = unitdir(unit).truename
    val dvg = (if (unit.specnamep) devinfodvg.rename_spec_dvgandjgraph(unit.name, name)
               else devinfodvg.rename_mod_dvgandjgraph(unit.name, name)).setDevmodified(true)
    val newunit = if (unit.specnamep) Specname(name) else Modulename(name)
    // The directory on disk is renamed after the graph. It is moved to the local directory of the
    // new unit name.
    file.rename_file(Directory.dirfilename(Directory(olddir)), Directory.dirfilename(newunit.localunitdir))
    val devinfo = copy(devinfodvg = dvg).save_devgraph_if_necessary()
    OutputFunctions.write_projectdir_plus(devinfo)
    done(devinfo)
  }
  /**
   * choose_names fails on an empty choice, so head always has a value. If the user picks several
   * entries, only the first is renamed.
   */
  def renameSpecification(): KIVInterface = renameUnit(Specname(choose_names("Rename which specification?", devinfodvg.devspecnames.sorted).head), None)
  def renameModule(): KIVInterface = renameUnit(Modulename(choose_names("Rename which module?", devinfodvg.devmodnames.sorted).head), None)

  /** Changes the name of the project (as a library). */
  def renameEntireLibrary(): KIVInterface = changeProjectname()

  /** Changes the library the units come from. */
  def renameLibrary(units: List[Unitname]): KIVInterface = {
    // A given list is used as it is. Otherwise the user chooses among the library units, and each
    // chosen name is mapped back to its Unitname by finding the unit in the graph.
    val us = if (units.nonEmpty) units
             else choose_names("Which library units?", devinfodvg.devunits.filter(_.libp).map(_.unitname.name)).map(n =>
               devinfodvg.devunits.find(_.unitname.name == n).get.unitname)
    val libname = OutputFunctions.read_new_name("Library", "Enter the name of the library project:", Nil)
    // setLibandname returns a more general unit type, so each result is cast back to Devspec or
    // Devmod to fit the typed lists. All other units are left untouched.
    val dvg = devinfodvg.setDevspeclist(devinfodvg.devspeclist.map(d => if (us.contains(d.unitname)) d.setLibandname(libname).asInstanceOf[Devspec] else d))
      .setDevmodlist(devinfodvg.devmodlist.map(d => if (us.contains(d.unitname)) d.setLibandname(libname).asInstanceOf[Devmod] else d))
      .setDevmodified(true)
    done(copy(devinfodvg = dvg).save_devgraph_if_necessary())
  }

  def DeleteUnit(unitname: Unitname): KIVInterface = done(devinput_delete_unit_arg(unitname))
  def DeleteSpecifications(unitnames: List[Unitname]): KIVInterface = done(devinput_delete_specs_arg(unitnames))
  def DeleteModule(): KIVInterface = done(devinput_delete_module)

  def specificationPrint(uname: Unitname): KIVInterface = done(devinput_latex_unit_arg(uname))
  def specificationAdd(): KIVInterface = done(devinput_install_specs_arg(Nil))
  def moduleCreate(): KIVInterface = done(devinput_create_module)
  def modulePrint(uname: Unitname): KIVInterface = done(devinput_latex_unit_arg(uname))
  def moduleAdd(): KIVInterface = done(devinput_install_modules)

  /** Marks the chosen units as library units of this project. */
  def makeLibrary(): KIVInterface = {
    // Only non-library units are offered. The chosen units become library units under this
    // project's own name.
    val names = choose_names("Make which units library units?", devinfodvg.devunits.filterNot(_.libp).map(_.unitname.name))
    // The chosen names are compared with specname for specifications and with modname for modules.
    // A name therefore changes only the unit of the matching kind.
    val dvg = devinfodvg.setDevspeclist(devinfodvg.devspeclist.map(d => if (names.contains(d.specname)) d.setLibandname(projectname).asInstanceOf[Devspec] else d))
      .setDevmodlist(devinfodvg.devmodlist.map(d => if (names.contains(d.modname)) d.setLibandname(projectname).asInstanceOf[Devmod] else d))
      .setDevmodified(true)
    val devinfo = copy(devinfodvg = dvg).save_devgraph_if_necessary()
    OutputFunctions.write_projectdir_plus(devinfo)
    done(devinfo)
  }

  /** Makes the chosen library units ordinary units of the project. */
  def unmakeLibrary(): KIVInterface = {
    val names = choose_names("Which library units?", devinfodvg.devunits.filter(_.libp).map(_.unitname.name))
    // setNonLib reverses makeLibrary on the chosen units. The casts work as in makeLibrary.
    val dvg = devinfodvg.setDevspeclist(devinfodvg.devspeclist.map(d => if (names.contains(d.specname)) d.setNonLib.asInstanceOf[Devspec] else d))
      .setDevmodlist(devinfodvg.devmodlist.map(d => if (names.contains(d.modname)) d.setNonLib.asInstanceOf[Devmod] else d))
      .setDevmodified(true)
    val devinfo = copy(devinfodvg = dvg).save_devgraph_if_necessary()
    OutputFunctions.write_projectdir_plus(devinfo)
    done(devinfo)
  }

  /** Removes the locks of the theorem bases of all units of the project. */
  def unlockProjectDir(): KIVInterface = {
    // Library units are skipped. orl ignores a failing unlock, so the remaining units are still
    // unlocked.
    for (du <- devinfodvg.devunits if !du.libp) orl(() => kiv.lemmabase.Basicfuns.unlockdir(unitlemmadir(du.unitname)), () => ())
    show_info("The theorem bases of the project are unlocked.")
    fail()
  }

  def CloseUnits(): KIVInterface = done(devinput_close_unit)
  def CloseUnit(name: Unitname): KIVInterface = done(devinput_close_unit_arg(name))
  def SaveUnit(): KIVInterface = done(devinput_save_lemmas)
  /**
   * This closes the current unit by name. CloseThisUnit below does the same.
   */
  def CloseCurrentUnit(): KIVInterface = done(devinput_close_unit_arg(devinfocurrentunit))
  def CloseProof(interactive: Boolean): KIVInterface = done(devinput_close_proof(interactive))
  def CloseThisUnit(): KIVInterface = done(devinput_close_unit_arg(devinfocurrentunit))
  def LoadUnit(): KIVInterface = done(devinput_work_on_loaded_unit)
  def ReloadConfig(): KIVInterface = done(devinput_reload_configs)

  def ReloadPatterns(): KIVInterface = {
    val sysinfo = devinfosysinfo
    val datas = sysinfo.sysdatas
    // A missing or unreadable patterns file gives empty pattern entries, so the reload still goes
    // ahead.
    val conds = orl(() => LoadFct.load_patterns_if_exists(datas.moduledirectory, get_unitinfo.unitinfocursig), () => PatternEntries.empty_patternentries)
    // The raw entries are converted against the current base and the used specification bases. The
    // converted entries then replace the old ones in sysdatas.
    val patterns = Patterns.convert_modspec(devinfocurrentunit, conds, devinfobase, datas.speclemmabases)
    done(set_devinfosysinfo(sysinfo.setSysdatas(datas.copy(patternentries = patterns))))
  }

  def UnlockProofdir(): KIVInterface = done(devinput_unlock_dir)

  /** Reads the theorems of the sequents file and adds those that are new to the theorem base. */
  def LoadNewTheorems(): KIVInterface = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    // The proof state is checked before anything is read or changed.
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    val thms = LoadFct.load_theorems_from_sequents_til_ok(Some(base), unit_info.unitinfocursig, unit_info.unitinfoname,
      sysinfo.sysdatas.moduledirectory, sysinfo.sysoptions, devinfodvg, Nil, base.thelemmas.map(_.lemmaname), Nil)
    // The command ends with a message when the file brings no theorems.
    if (thms.isEmpty) print_info_fail("There are no new theorems.", "")
    // The theorems are added as user lemmas without the change checks that LoadTheorems runs.
    val newbase = base.add_some_linfos_fast_nocheck(thms.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))
    val devinfo = with_base(newbase)
    // The simplifier data is recomputed from the new base on the new state. Without this, rule
    // features of the new theorems would not take effect.
    val sysinfo1 = devinfo.devinfosysinfo.adjust_local_sysinfo_simpstuff(newbase, devinfodvg)
    done(devinfo.set_devinfosysinfo(sysinfo1))
  }

  /**
   * Reads the theorems of the sequents file: new ones are added, changed ones (another sequent
   * under the name of a theorem of the base) replaced after the checks of a change (no axioms,
   * no sequent of another theorem, flags); the others keep their proofs.
   */
  def LoadTheorems(): KIVInterface = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    val thms = LoadFct.load_theorems_from_sequents_til_ok(Some(base), unit_info.unitinfocursig, unit_info.unitinfoname,
      sysinfo.sysdatas.moduledirectory, sysinfo.sysoptions, devinfodvg, Nil, Nil, Nil)
    // The loaded theorems are split by name. Those with a name already in the base are old; the
    // rest are added.
    val (old, added) = thms.partition(t => base.thelemmas.exists(_.lemmaname == t.theoremname))
    // An old theorem counts as changed only if its sequent differs from the stored one. Identical
    // ones are dropped, so their proofs stay.
    val changed = old.filter(t => base.thelemmas.exists(l => l.lemmaname == t.theoremname && l.thelemma != t.theoremseq))
    if (changed.isEmpty && added.isEmpty) print_info_fail("There are no new or changed theorems.", "")
    // The change checks run only when something changed, and before the base is touched. A
    // Typeerror is turned into a warning that ends the command with no change.
    if (changed.nonEmpty)
      try TheoremList(changed).check_and_adjust_loaded_theorems_change(sysinfo, base, devinfodvg, this)
      catch { case e: kiv.util.Typeerror => print_warning_fail(e.errorstringlist.mkString("\n")) }
    // Changed theorems are substituted first, and new ones are added afterwards to the substituted
    // base.
    val base1 = base.subst_lemmas_in_base(changed.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))
      .add_some_linfos_fast_nocheck(added.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))
    val devinfo = with_base(base1)
    done(devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.adjust_local_sysinfo_simpstuff(base1, devinfodvg)))
  }

  def EditSequentsFile(unitname: Option[Unitname]): KIVInterface = devinput_edit_sequents_arg(unitname)

  /** Writes the theorems of the base (not the axioms) into the sequents file of the unit. */
  def OverwriteSequentsFile(): KIVInterface = {
    // Only non-axioms with a sequent goal are written. Other goals are left out.
    val linfos = devinfobase.thelemmas.filter(l => !l.is_axiom && l.lemmagoal.seqgoalp)
    // The file lies in the directory of the current unit.
    val filename = Directory.concdir(unitdir(devinfocurrentunit).truename, GlobalFileDirNames.sequents_file_name)
    // If the user declines, the command ends and no file is written.
    if (!print_confirm(lformat("Overwrite ~A with the ~A theorems of the theorem base?", filename, linfos.length))) fail()
    // The text is "lemmas", a blank line, and then one "name : sequent;" per line.
    val text = lformat("lemmas~2%~{~A~%~}", linfos.map(l => lformat("~A : ~A;", l.lemmaname, l.thelemma)))
    kiv.gui.file.overwrite_til_ok(text, filename)
    // Writing the file does not change the state, so the command ends with fail.
    fail()
  }

  def DeleteTheorems(names: Option[List[String]]): KIVInterface = {
    // The names are chosen before the proof state is checked. A given list skips the dialog.
    val ns = names.getOrElse(choose_names("Delete which theorems?", lemmanames))
    val unit_info = get_unitinfo
    unit_info.unitinfosysinfo.check_proofstate
    // delete_lemmas also receives the sysinfo and the current signature. The resulting base goes
    // through with_base.
    done(with_base(unit_info.unitinfobase.delete_lemmas(ns, unit_info.unitinfosysinfo, unit_info.unitinfocursig)))
  }
  def DeleteTheorem(name: String): KIVInterface = DeleteTheorems(Some(List(name)))

  def CopyTheorem(name: Option[String]): KIVInterface = name match {
    case Some(n) => done(devinput_copy_lemmas_arg(List(n)))
    case None => done(devinput_copy_lemmas)
  }

  /** Deletes the proofs of the theorems (they become unproved, their proof files are removed). */
  private def delete_proofs(names: List[String]): KIVInterface = {
    val unit_info = get_unitinfo
    unit_info.unitinfosysinfo.check_proofstate
    // Unlike invalidating, deleting proofs also checks the current proof. This check comes after
    // the proof-state check.
    unit_info.unitinfosysinfo.check_currentproof
    // The proofs of the named theorems are removed from the base, and the new base is stored
    // through with_base.
    done(with_base(unit_info.unitinfobase.delete_some_lemma_proofs(names, unit_info.unitinfocursig)))
  }

  def deleteProof(theoremname: String): KIVInterface = delete_proofs(List(theoremname))

  def invalidateProof(theoremname: String, interactive: Boolean): KIVInterface = {
    val unit_info = get_unitinfo
    // A proof is invalidated without the proof-state check. The interactive flag is passed on
    // unchanged.
    done(with_base(unit_info.unitinfobase.invalidate_some_lemma_proofs(List(theoremname), unit_info.unitinfocursig, interactive)))
  }

  /** Deletes the proofs of the chosen theorems (they become unproved, their proof files are removed). */
  def DeleteSomeProofs(): KIVInterface =
    // The candidates are the theorems whose proof exists or is stored.
    delete_proofs(choose_names("Delete the proofs of which theorems?",
      devinfobase.thelemmas.filter(l => l.proofexistsp || l.proofstoredp).map(_.lemmaname).sorted))

  def InvalidateSomeProofs(): KIVInterface = {
    val names = choose_names("Invalidate the proofs of which theorems?", devinfobase.thelemmas.filter(_.proofexistsp).map(_.lemmaname).sorted)
    val unit_info = get_unitinfo
    // The chosen proofs are invalidated with the interactive flag set to true.
    // NewInvalidateSomeProofs passes false.
    done(with_base(unit_info.unitinfobase.invalidate_some_lemma_proofs(names, unit_info.unitinfocursig, true)))
  }

  /* ============================== proofs ============================== */

  def BeginProof(lemname: String): KIVInterface = done(devinput_begin_proof_arg(lemname))

  def BeginProofExt(lemname: String, loadp: Boolean, discardoldp: Boolean, heuristicsoffp: Boolean): KIVInterface =
    done(devinput_continue_proof_arg(Beginproofcmdparam(lemname, loadp, discardoldp, heuristicsoffp, None)))

  def BeginProofAsk(): KIVInterface = BeginProof(read_lemmaname_to_prove("Begin a proof of which theorem?"))

  /** Proves the chosen theorems one after the other (the commands run without the user). */
  def BeginSomeProofs(param: Option[Reusecompletecmdparam]): KIVInterface = {
    // Without a parameter, the dialog offers the non-axioms that are not proved yet. ReproveSome
    // offers proved ones too.
    ProveSomeState(param.getOrElse(Reusecompletecmdparam.ask(devinfobase.thelemmas.filter(l => !l.is_axiom && !l.provedp).map(_.lemmaname).sorted)))
  }

  def ProveSomeState(param: Reusecompletecmdparam): KIVInterface =
    // The proofs are not run here. The commands built from the parameter are queued on the current
    // command list, and the loop runs them in its next steps.
    done(add_currentdevcommands_plus(param.commands(false), true))

  def ReproveSome(): KIVInterface =
    // All non-axioms are offered, whether proved or not.
    BeginSomeProofs(Some(Reusecompletecmdparam.ask(devinfobase.thelemmas.filter(l => !l.is_axiom).map(_.lemmaname).sorted)))

  def ReplaySomeProofs(arg: Option[Reusecompletecmdparam]): KIVInterface = {
    ReplaySomeState(arg.getOrElse(Reusecompletecmdparam.ask(devinfobase.thelemmas.filter(l => l.proofexistsp || l.proofstoredp).map(_.lemmaname).sorted)))
  }

  def NewReplaySomeProofs(arg: Option[List[String]]): KIVInterface = {
    // Without names, the dialog offers the theorems with an existing or stored proof.
    val names = arg.getOrElse(choose_names("Replay the proofs of which theorems?", devinfobase.thelemmas.filter(l => l.proofexistsp || l.proofstoredp).map(_.lemmaname).sorted))
    // A chosen list is never empty, because choose_names fails first. If the caller passes
    // Some(Nil), ReplaySomeState picks the names itself, and the true flag then limits them to
    // proofs that are not strongly valid.
    ReplaySomeState(Reusecompletecmdparam(names, true, Nil))
  }

  def NewDeleteSomeProofs(arg: Option[List[String]]): KIVInterface = arg match {
    case Some(names) => delete_proofs(names)
    // Without names, the existing discard dialog is used. With names, the proofs are deleted
    // directly.
    case None => done(devinput_discard_some_proofs)
  }

  def NewInvalidateSomeProofs(arg: Option[List[String]]): KIVInterface = arg match {
    case Some(names) =>
      val unit_info = get_unitinfo
      // The named proofs are invalidated without interaction. Without names, the dialog path
      // through InvalidateSomeProofs is used.
      done(with_base(unit_info.unitinfobase.invalidate_some_lemma_proofs(names, unit_info.unitinfocursig, false)))
    case None => InvalidateSomeProofs()
  }

  /**
   * Fixes the project: every unit of the project (no libraries) is loaded, the proofs of its
   * theorems are checked against the current theorem base (the invalid ones invalidated) and
   * the base is saved.
   */
  def fix_project: Devinfo =
    // The fold covers installed non-library units, one after the other. orl keeps the previous
    // state when a unit fails, so a bad unit is skipped and the later units are still fixed.
    devinfodvg.devunits.filterNot(_.libp).filter(_.unitstatus.unitinstalledp).foldLeft(this: Devinfo)((d, du) =>
      orl(() => {
        val d1 = d.devinput_work_on_unit_arg(du.unitname)
        val unit_info = d1.get_unitinfo
        // The theorems to invalidate are those with an existing proof that is not marked proved.
        val names = unit_info.unitinfobase.thelemmas.filter(l => l.proofexistsp && !l.provedp).map(_.lemmaname)
        // If no theorem needs it, the unit info is left as it is. Otherwise only the base is
        // replaced.
        val d2 = if (names.isEmpty) d1 else d1.put_unitinfo(unit_info.copy(
          unitinfobase = unit_info.unitinfobase.invalidate_some_lemma_proofs(names, unit_info.unitinfocursig, false)))
        // Each unit is saved and closed before the next one is opened, so at most one unit from
        // this fold is open at a time.
        d2.devinput_save_lemmas.devinput_close_unit_arg(du.unitname)
      }, () => d))

  def FixProject(): KIVInterface = done(fix_project)

  /** Replays the proofs of all units (only the invalid ones with justinvalids). */
  def ReplayProject(justinvalids: Boolean): KIVInterface = ReplayAllProofs(justinvalids, true)

  def ReplayAllProofs(justinvalids: Boolean, replayprojectp: Boolean): KIVInterface = {
    // For the project, the units are the installed non-library ones. Otherwise only the current
    // unit is replayed.
    val units = if (replayprojectp) devinfodvg.devunits.filterNot(_.libp).filter(_.unitstatus.unitinstalledp).map(_.unitname)
                else List(devinfocurrentunit)
    // Each unit adds two commands: work on the unit, then replay with no names. With units A and B
    // the queue is WorkOn(A), Replay, WorkOn(B), Replay. The names are chosen later by
    // ReplaySomeState, inside each unit's own base.
    val coms: List[CosiCommand] = units.flatMap(u => List(kiv.communication.WorkOnUnitCommand(Some(u)),
      kiv.communication.ReplaySomeProofsCommand(Some(Reusecompletecmdparam(Nil, justinvalids, Nil)))))
    done(add_currentdevcommands_plus(coms, true))
  }

  def ReplaySomeState(arg: Reusecompletecmdparam): KIVInterface = {
    // Given names win. Otherwise all theorems with an existing proof are taken, and with
    // justinvalidsp only those that are not strongly valid. For example, with proof p strongly
    // valid and proof q not, the result is [q], or [p, q] without the flag.
    val names = if (arg.lemmanames.nonEmpty) arg.lemmanames
                else devinfobase.thelemmas.filter(l => l.proofexistsp && (!arg.justinvalidsp || !l.strongvalidp)).map(_.lemmaname).sorted
    // The resolved names are written back into the parameter before its commands are built. The
    // commands are queued rather than run.
    done(add_currentdevcommands_plus(arg.copy(lemmanames = names).commands(true), true))
  }

  def ContinueProof(theoremname: String): KIVInterface =
    // The proof is continued with loading on and without discarding the old proof. The current
    // heuristics-off setting is kept.
    done(devinput_continue_proof_arg(Beginproofcmdparam(theoremname, true, false, devinfosysinfo.heuristicsoffp, None)))

  def ContinueProofAsk(): KIVInterface = ContinueProof(read_lemmaname_to_prove("Continue the proof of which theorem?"))

  def ContinueProofArg(param: Beginproofcmdparam): KIVInterface = done(devinput_continue_proof_arg(param))

  def LoadProof(theoremname: Option[String]): KIVInterface =
    ContinueProof(theoremname.getOrElse(read_lemmaname_to_prove("Load the proof of which theorem?")))

  def Reprove(theoremname: Option[String]): KIVInterface =
    BeginProof(theoremname.getOrElse(read_lemmaname_to_prove("Prove which theorem again?")))

  /** Saves the proof of the theorem (or the current proof) into files of the export directory. */
  def ExportProof(name: Option[String]): KIVInterface = {
    // Without a name, the current proof's name is used.
    val pname = name.getOrElse(devinfosysinfo.proofname)
    // The proof is saved under the unit's export subdirectory, with the proof name as the file
    // prefix.
    devinput_save_proof_arg(Directory.concdir(Directory.concdir(unitdir(devinfocurrentunit).truename, GlobalFileDirNames.export_subdirectory), pname))
    fail()
  }

  def showOptionsDialog(): KIVInterface = devinput_options
  def setOptions(names: List[Booloption]): KIVInterface =
    // Only the options whose flag is set are passed on, by name.
    done(devinput_options_arg(names.filter(_.thebooloption).map(_.optionname)))

  def Backtrack(): KIVInterface = done(devinput_backtrack)

  /* ============================== simplifier, forward, cut and elimination rules ============================== */

  private def change_features(names: Option[List[String]], title: String, candidates: Lemmainfo0 => Boolean,
                              change: Lemmabase => List[String] => Lemmabase): KIVInterface = {
    // This is the shared path of the feature commands. It checks the proof state, picks names (a
    // given list skips both the dialog and the candidate filter), applies the change to the base,
    // and recomputes the simplifier data.
    val unit_info = get_unitinfo
    unit_info.unitinfosysinfo.check_proofstate
    val base = unit_info.unitinfobase
    val ns = names.getOrElse(choose_names(title, base.thelemmas.filter(candidates).map(_.lemmaname).sorted))
    // change is curried: it is first given the base, and the result is then applied to the names.
    val newbase = change(base)(ns)
    val devinfo = with_base(newbase)
    // The recomputed simplifier data is stored on the new state, so the new features take effect
    // in the next step of the loop.
    done(devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.adjust_local_sysinfo_simpstuff(newbase, devinfodvg)))
  }

  /**
   * This is curried so that del_features(fs) on its own already has the shape that change_features
   * expects.
   */
  private def del_features(fs: List[String])(b: Lemmabase)(names: List[String]): Lemmabase = b.del_features_of_lemmas(names, fs)
  private def seqlemma(l: Lemmainfo0): Boolean = l.lemmagoal.seqgoalp

  def AddSimplifierRules(names: Option[List[String]]): KIVInterface =
    // The candidates are sequent-goal theorems that are not yet global simplifier rules.
    change_features(names, "Add which simplifier rules?", l => seqlemma(l) && !l.is_simprule, b => b.add_simplifier_rules_to_base)
  def DeleteSimplifierRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Delete which simplifier rules?", _.is_simprule, b => b.del_simplifier_rules_to_base)
  def AddLocalSimplifierRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Add which local simplifier rules?", l => seqlemma(l) && !l.is_localsimprule, b => b.add_local_simplifier_rules_to_base)
  def DeleteLocalSimplifierRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Delete which local simplifier rules?", _.is_localsimprule, b => b.del_local_simplifier_rules_to_base)
  def AddBothSimplifierRules(names: Option[List[String]]): KIVInterface =
    // A theorem is offered unless it is already both a global and a local rule. Both additions
    // apply to the same names, global first.
    change_features(names, "Add which simplifier rules (global and local)?", l => seqlemma(l) && !(l.is_simprule && l.is_localsimprule),
      b => ns => b.add_simplifier_rules_to_base(ns).add_local_simplifier_rules_to_base(ns))
  def DeleteBothSimplifierRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Delete which simplifier rules (global and local)?", l => l.is_simprule || l.is_localsimprule,
      del_features(kiv.simplifier.SeqWithFeatures.allsimpfeatures))
  def AddForwardRules(names: Option[List[String]]): KIVInterface =
    // A theorem is offered only if its sequent is fit to be a forward rule and it is not one
    // already.
    change_features(names, "Add which forward rules?", l => seqlemma(l) && l.lemmagoal.goalseq.good_as_forward_rule && !l.is_forwardrule, b => b.add_forward_rules_to_base)
  def DeleteForwardRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Delete which forward rules?", _.is_forwardrule, b => b.del_forward_rules_to_base)
  def AddLocalForwardRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Add which local forward rules?", l => seqlemma(l) && l.lemmagoal.goalseq.good_as_forward_rule && !l.is_localforwardrule,
      b => b.add_local_forward_rules_to_base)
  def DeleteLocalForwardRules(names: Option[List[String]]): KIVInterface =
    change_features(names, "Delete which local forward rules?", _.is_localforwardrule, b => b.del_local_forward_rules_to_base)

  /* The theorems that are (have) or may become (!have: those good as cut rules) (local) cut rules. */
  private def cutnames(local: Boolean, have: Boolean): List[String] =
    // With have set, the theorems that are already (local) cut rules are listed, whether or not
    // they are good as cut rules. Without it, the theorems good as cut rules that are not yet cut
    // rules are listed. All are sorted.
    devinfobase.thelemmas.filter(l => seqlemma(l) && (have || l.lemmagoal.goalseq.good_as_cut_rule) &&
      (if (local) l.is_localcutrule else l.is_cutrule) == have).map(_.lemmaname).sorted

  /* The new base, with the local cut rules that the cut heuristics read regenerated from it. */
  private def with_cut_base(base: Lemmabase): Devinfo = {
    val devinfo = with_base(base)
    // The local cut rules are regenerated on the sysinfo of the state that with_base returned, so
    // they are built from the new base.
    devinfo.set_devinfosysinfo(base.regen_localdlcutrules(devinfo.devinfosysinfo))
  }

  /**
   * The cut commands use with_cut_base and not change_features. This path runs no proof-state
   * check and no simplifier recomputation. An empty choice ends the command before the base is
   * touched.
   */
  def AddCutRulesAsk(): KIVInterface = done(with_cut_base(devinfobase.add_cut_rules_to_base(choose_names("Add which cut rules?", cutnames(false, false)))))
  def DeleteCutRules(names: List[String]): KIVInterface = done(with_cut_base(devinfobase.del_cut_rules_to_base(names)))
  def DeleteCutRulesAsk(): KIVInterface = DeleteCutRules(choose_names("Delete which cut rules?", cutnames(false, true)))
  def AddLocalCutRules(names: List[String]): KIVInterface = done(with_cut_base(devinfobase.add_local_cut_rules_to_base(names)))
  def AddLocalCutRulesAsk(): KIVInterface = AddLocalCutRules(choose_names("Add which local cut rules?", cutnames(true, false)))
  def DeleteLocalCutRules(names: List[String]): KIVInterface = done(with_cut_base(devinfobase.del_local_cut_rules_to_base(names)))
  def DeleteLocalCutRulesAsk(): KIVInterface = DeleteLocalCutRules(choose_names("Delete which local cut rules?", cutnames(true, true)))

  /* Elimination rules: the feature elim (variable elimination uses the same rules). */
  def AddEliminationRules(names: List[String], varelim: Boolean): KIVInterface =
    // With the names given, no dialog opens, so the empty title and the accept-all filter are
    // never used.
    change_features(Some(names), "", _ => true, b => b.add_elim_rules_to_base)
  def AddEliminationRulesAsk(varelim: Boolean): KIVInterface =
    // The candidates are sequent-goal theorems fit as elimination rules that do not yet carry the
    // feature "elim".
    change_features(None, "Add which elimination rules?", l => seqlemma(l) && l.lemmagoal.goalseq.good_as_elim_rule &&
      !l.simpfeatures.contains("elim"), b => b.add_elim_rules_to_base)
  def DeleteEliminationRules(names: List[String], varelim: Boolean): KIVInterface =
    change_features(Some(names), "", _ => true, b => b.del_elim_rules_to_base)
  def DeleteEliminationRulesAsk(varelim: Boolean): KIVInterface =
    // The theorems offered for deletion are exactly those that carry "elim".
    change_features(None, "Delete which elimination rules?", _.simpfeatures.contains("elim"), b => b.del_elim_rules_to_base)

  def AddLabels(optlemname: Option[String]): KIVInterface = optlemname match {
    case Some(n) => done(devinput_add_labels_arg(n))
    case None => done(devinput_add_labels)
  }

  /* ============================== heuristics ============================== */

  def EnableHeuristics(enable: Boolean): KIVInterface = {
    val sysinfo = devinfosysinfo
    // When enabling, the current heuristics are initialised first. When disabling, the state is
    // used as it is.
    val devinfo = if (enable) init_heuristics(sysinfo.currentheuristics) else this
    // heuristics_set receives the negation of enable, so enabling passes false and disabling
    // passes true. It always uses the current heuristics of the sysinfo read before.
    done(devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.heuristics_set(!enable, sysinfo.currentheuristics)))
  }

  /**
   * Selects heuristics: the given names (and whether they are switched on), or the user
   * chooses them.
   */
  def SelectHeuristics(heunames: Option[(Option[Boolean], List[String])]): KIVInterface = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val (onp, names) = heunames match {
      // A missing on/off flag means on.
      case Some((optonp, ns)) => (optonp.getOrElse(true), ns)
      case None =>
        // Without arguments, the heuristics are chosen through select_heuristics_all_goals with
        // the unit's current sequent, goal, tree and sequent information. They are always switched
        // on.
        val ns = sysinfo.select_heuristics_all_goals(Nil, unit_info.unitinfoseq, unit_info.unitinfogoalinfo,
          unit_info.unitinfoseqinfo, unit_info.unitinfoctree)
        (true, ns)
    }
    // Names are matched against the first part of each known heuristic. Unknown names are dropped
    // without a message.
    val heus = names.flatMap(n => sysinfo.allheuristics.find(_._1 == n))
    // Heuristics are initialised only when they are switched on, as in EnableHeuristics.
    val devinfo = if (onp) init_heuristics(heus) else this
    done(devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.heuristics_set(!onp, heus)))
  }

  /** Writes the names of the heuristics into the file "heuristics" of the unit directory. */
  def WriteHeuristicsFile(heunames: List[String]): KIVInterface = {
    val filename = Directory.concdir(devinfosysinfo.sysdatas.moduledirectory.truename, "heuristics")
    // Each name is written on its own line, with a trailing newline. For example, List("a","b")
    // gives "a\nb\n", and an empty list gives "\n".
    kiv.gui.file.overwrite_til_ok(heunames.mkString("", "\n", "\n"), filename)
    fail()
  }

  /**
   * The names read from the file are selected and switched on.
   */
  def ReadHeuristicsFile: KIVInterface = SelectHeuristics(Some((Some(true), devinfosysinfo.read_heuristics_from_file)))

  /** Adds heuristic information (less predicates, size or constructor functions) to the base. */
  def AddSpecheuinfo(): KIVInterface = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val spbases = sysinfo.sysdatas.speclemmabases
    val menu = List("less predicates", "size functions", "constructor functions")
    val sel = OutputFunctions.print_multichoice_list("Add which heuristic information?", menu)._1
    if (sel.isEmpty) fail()
    // Position 1 adds less predicates and 2 adds size functions. Any other position, which is 3 in
    // this menu, adds constructor functions.
    val extras = sel.map {
      case 1 => sysinfo.input_add_lessprd_h(base, spbases)
      case 2 => sysinfo.input_add_sizefct_h(base, spbases)
      case _ => sysinfo.input_add_constrfct_h(base, spbases)
    }
    // Each new piece of information is merged into the existing extra base, in the order chosen.
    // Nothing already there is removed.
    done(with_base(base.copy(extralemmabase = extras.foldLeft(base.extralemmabase)((x, e) => x.merge_extralemmabase(e)))))
  }

  /** Removes heuristic information (less predicates, size or constructor functions) of the base. */
  def DeleteSpecheuinfo(): KIVInterface = {
    val base = devinfobase
    // Each entry carries its kind next to the operation. The same operation may therefore appear
    // in several entries, one per kind.
    val entries = base.get_prds.map(x => ("less predicate", x: Any)) ::: base.get_sizefcts.map(x => ("size function", x: Any)) :::
      base.get_constrfcts.map(x => ("constructor function", x: Any))
    val sel = OutputFunctions.print_multichoice_list("Delete which heuristic information?", entries.map(x => lformat("~A ~A", x._1, x._2)))._1
    if (sel.isEmpty) fail()
    // An operation may stand in several kinds (succ as size and as constructor function): only
    // the chosen kind of it goes.
    val dels = sel.map(i => entries(i - 1))
    // An entry counts as deleted only if its kind matches and it is the very same object (eq), not
    // merely an equal one.
    def deleted(kind: String, x: AnyRef): Boolean = dels.exists(d => d._1 == kind && (d._2.asInstanceOf[AnyRef] eq x))
    val heu = base.get_specheuinfo_base
    // Each slot keeps what was not chosen, and donotuse is carried over unchanged.
    val newheu = kiv.lemmabase.Specheuinfo(heu.prdslot.filterNot(deleted("less predicate", _)), heu.sizeslot.filterNot(deleted("size function", _)),
      heu.constrslot.filterNot(deleted("constructor function", _)), heu.donotuse)
    // The extra base becomes a list with this single heuristic entry.
    done(with_base(base.copy(extralemmabase = kiv.lemmabase.Extralemmabaselist(List(newheu)))))
  }

  /**
   * Checks the theorems of the used specifications that the proofs of the unit use: their bases
   * are brought up to date (as Reload Spec Theorems does), then each proof is checked as for the
   * locked state (Devproved), and the proofs that use theorems no longer there are reported.
   */
  def CheckSpecTheorems(): KIVInterface = {
    // The spec theorems are reloaded first, so the check below sees the current specification
    // bases. The result is cast back to a Devinfo.
    val devinfo = ReloadSpecTheorems().asInstanceOf[Devinfo]
    val unit_info = devinfo.get_unitinfo
    val datas = unit_info.unitinfosysinfo.sysdatas
    // annotation-free goal of each spec theorem -> (spec base, instance base, theorem name); first entry wins
    val speclem_goalmap = new scala.collection.mutable.HashMap[kiv.lemmabase.Lemmagoal, (String, String, String)]
    // Goals are keyed without labels and assertions, so a goal matches whatever its annotations
    // are. getOrElseUpdate keeps the first entry when two theorems share a goal.
    kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList(datas.speclemmabases).get_eps_lemmagoals_from_specbases
      .foreach(x => speclem_goalmap.getOrElseUpdate(x._1.removeLabelsAndAssertions, x._2))
    val messages = new scala.collection.mutable.ListBuffer[String]
    // The proof information of all theorems is loaded first. Each theorem is then checked inside
    // orl, so a failing check is skipped, and findings are collected through the callback.
    unit_info.unitinfobase.load_all_proofinfos_add(Some(unit_info.unitinfocursig)).thelemmas.foreach(linfo =>
      orl(() => linfo.eps_work_check_one_lemma(true, unit_info.unitinfoname, messages += _, datas.dataspec.specgens,
        datas.dataspec.annotations, speclem_goalmap, Nil), () => Nil))
    print_info("Check Spec Theorems",
      if (messages.isEmpty) lformat("The proofs of ~A use only theorems of the used specifications that are there.", unit_info.unitinfoname.pp_unitname)
      else messages.mkString("\n"))
    // The reloaded state is returned, so the reload stays in effect even though the check itself
    // changes nothing.
    done(devinfo)
  }

  def ReloadSpecTheorems(): KIVInterface = {
    // The specification bases are updated first, and the simplifier rules are then switched over
    // on the updated state.
    val devinfo = update_specbases_devinfo.update_simprules_switch_unit
    done(devinfo)
  }

  def renameTheorem(oldName: String, newName: String): KIVInterface = done(devinput_rename_lemma_arg_complete(oldName, newName))

  def EditPatterns(): KIVInterface = devinput_edit_patterns
  def EditFormulas(): KIVInterface = devinput_edit_fmas

  /* ============================== views ============================== */

  def viewTheorembase(): KIVInterface = devinput_view_lemma_base
  def viewTheorem(name: Option[String]): KIVInterface = name match {
    case Some(n) => devinput_show_lemma_arg(List(n))
    case None => devinput_show_lemma
  }
  def viewProof(name: Option[String]): KIVInterface = name match {
    case Some(n) => done(devinput_show_any_tree_arg(n))
    // Without a name, the user chooses among the theorems with an existing or stored proof. Only
    // the first choice is shown.
    case None => done(devinput_show_any_tree_arg(choose_names("View the proof of which theorem?",
      devinfobase.thelemmas.filter(l => l.proofexistsp || l.proofstoredp).map(_.lemmaname).sorted).head))
  }
  def viewSimplifierRules(): KIVInterface = {
    val datas = devinfosysinfo.sysdatas
    val linfos = kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList(datas.speclemmabases)
      .get_all_simprules_config(datas.dataconfigs, datas.hiddensimprules)
    print_info("Simplifier rules", linfos.map(l => lformat("~A: ~A", l.lemmaname, l.thelemma)).mkString("\n"))
    fail()
  }
  def viewLocalSimplifierRules(): KIVInterface = view_feature_lemmas("Local simplifier rules", _.is_localsimprule)
  def viewForwardRules(): KIVInterface = view_feature_lemmas("Forward rules", _.is_forwardrule)
  def viewLocalForwardRules(): KIVInterface = view_feature_lemmas("Local forward rules", _.is_localforwardrule)
  def viewCutRules(): KIVInterface = view_feature_lemmas("Cut rules", _.is_cutrule)
  def viewLocalCutRules(): KIVInterface = view_feature_lemmas("Local cut rules", _.is_localcutrule)
  def viewEliminationRules(): KIVInterface = view_feature_lemmas("Elimination rules", _.simpfeatures.contains("elim"))

  /**
   * The result type is Nothing because the method always ends in fail after showing the list.
   */
  private def view_feature_lemmas(title: String, p: Lemmainfo0 => Boolean): Nothing = {
    val linfos = devinfobase.thelemmas.filter(p).sortBy(_.lemmaname)
    print_info(title, linfos.map(l => lformat("~A: ~A", l.lemmaname, l.thelemma)).mkString("\n"))
    fail()
  }

  def viewDependencyList(): KIVInterface = devinput_view_lemma_dependencies
  def viewDependencyGraph(theoremname: Option[String]): KIVInterface = theoremname match {
    case Some(n) => devinput_show_lemmagraph_arg(List(n))
    case None => devinput_show_lemmagraph()
  }
  def viewPatterns(): KIVInterface = {
    print_info("Patterns", devinfosysinfo.sysdatas.patternentries.print_patternentries)
    fail()
  }
  def viewConfigFile(): KIVInterface = devinput_view_configs
  def viewHeuristicInfo(): KIVInterface = {
    val infos = devinfosysinfo.heuristicinfos
    print_info("Heuristic information", infos.map(x => lformat("~A: ~A", x._1, x._2)).mkString("\n"))
    fail()
  }
  def viewUsedSpecTheorems(): KIVInterface = {
    // The current proof is found by its name in the base. If there is none, the command ends with
    // a message.
    val linfo = devinfobase.thelemmas.find(_.lemmaname == devinfosysinfo.proofname).getOrElse(print_info_fail("No current proof.", ""))
    print_info(lformat("Theorems used by ~A", linfo.lemmaname), linfo.usedlemmas.mkString("\n"))
    fail()
  }
  def viewUsedSimprules(): KIVInterface = {
    val sysinfo = devinfosysinfo
    print_info("Simplifier rules in use", (sysinfo.sysdatas.datacurrentsimps ::: sysinfo.sysdatas.datacurrentlocsimps).map(x => lformat("~A ~A", x.seq, x.features)).mkString("\n"))
    fail()
  }
  def viewProofinfo(name: Option[String]): KIVInterface = {
    val n = name.getOrElse(choose_names("Which theorem?", lemmanames).head)
    // An unknown name ends the command without a message.
    val linfo = devinfobase.thelemmas.find(_.lemmaname == n).getOrElse(fail())
    print_info(lformat("Proof of ~A", n), lformat("proved: ~A~%proof exists: ~A~%interactions: ~A~%steps: ~A~%used theorems: ~{~A~^, ~}~%history: ~A",
      linfo.provedp, linfo.proofexistsp, linfo.useractions, linfo.proofsteps, linfo.usedlemmas, linfo.histinfo))
    fail()
  }
  def viewSimprulesProof(): KIVInterface = viewUsedSimprules()
  def viewExternProof(): KIVInterface = {
    val dir = Directory.concdir(unitdir(devinfocurrentunit).truename, GlobalFileDirNames.export_subdirectory)
    // A directory that cannot be listed shows an empty list instead of failing.
    print_info("Exported proofs", orl(() => file.list_directory(dir), () => Nil).mkString("\n"))
    fail()
  }

  /** Loads an exported proof and makes it the current proof. */
  def AddExternProof(): KIVInterface = {
    val dir = Directory.concdir(unitdir(devinfocurrentunit).truename, GlobalFileDirNames.export_subdirectory)
    // Only files named "<name>-proof.ppl" are offered, shown by their name part.
    val names = orl(() => file.list_directory(dir), () => Nil).filter(_.endsWith("-proof.ppl")).map(_.stripSuffix("-proof.ppl"))
    val name = choose_names("Add which exported proof?", names).head
    val tree = kiv.lemmabase.Basicfuns.load_tree_til_ok(Directory.concdir(dir, name + "-proof.ppl"))
    // The proof information is read from "<name>-proof-info.ppl", with the unit's current
    // signature.
    val pinfo = kiv.lemmabase.Basicfuns.load_proofinfo_til_ok(Some(get_unitinfo.unitinfocursig), Directory.concdir(dir, name + "-proof-info.ppl"))
    val unit_info = get_unitinfo
    // Both checks run after loading: a proof must be current, and the exported tree must prove the
    // same conclusion as the current tree.
    if (!unit_info.unitinfosysinfo.current_proofp) print_warning_fail("Begin the proof of the theorem first.")
    if (tree.concl != unit_info.unitinfoctree.concl)
      print_warning_fail(lformat("The exported proof ~A is not a proof of the goal of ~A.", name, unit_info.unitinfosysinfo.proofname))
    // The current tree is replaced by the loaded one, with its goal information, and the path is
    // set to the root.
    done(update_treeinfo(Treeinfo(tree, pinfo.proofgoalinfos), Treepath(Nil)))
  }

  def viewProvedstateInfo(): KIVInterface = {
    val psls = devinfosysinfo.sysdatas.provedstatelocks
    // An empty list of locks gets its own message.
    print_info("Proved state", if (psls.isEmpty) "The unit is not locked by a proved state." else psls.mkString("\n"))
    fail()
  }

  /* ============================== units ============================== */

  def InstallUnit(unitname: Unitname): KIVInterface = done(devinput_install_unit_arg(unitname))
  def InstallSpecifications(unitnames: List[Unitname]): KIVInterface = done(devinput_install_specs_arg(unitnames))
  def InstallModule(): KIVInterface = done(devinput_install_modules)

  def EnrichSpecification(unitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateEnrichedSpec(unitnames))))
  def ActualizeSpecification(unitname: Unitname): KIVInterface = done(devinput_create_spec_arg(Some(CreateActualizedSpec(unitname))))
  def InstantiateSpecification(unitname: Unitname): KIVInterface = done(devinput_create_spec_arg(Some(CreateInstantiatedSpec(unitname))))
  def ReduceDataASM(unitname: Unitname): KIVInterface = done(devinput_create_spec_arg(Some(CreateDataASMReductionSpec(unitname))))
  def GenerateAssertionsDataASM(unitname: Unitname): KIVInterface = done(devinput_add_labels)
  def GenerateLabelsDataASM(unitname: Unitname): KIVInterface = done(devinput_add_labels)
  def CreateReducedDataASMSpecification(unitnames: Unitname): KIVInterface = done(devinput_create_spec_arg(Some(CreateReducedDataASMSpec(unitnames))))
  def CreateDataSpecification(usedunitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateDataSpec(usedunitnames))))
  def CreateGenericDataSpecification(usedunitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateGenericDataSpec(usedunitnames))))
  def CreateComplexSpecification(usedunitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateComplexSpec(usedunitnames))))
  def CreateDataASMSpecification(usedunitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateDataASMSpec(usedunitnames))))
  def CreateASMRefinementSpecification(usedunitnames: List[Unitname]): KIVInterface = done(devinput_create_spec_arg(Some(CreateASMRefinementSpec(usedunitnames))))
  def CreateASMRenamingSpecification(unitname: Unitname): KIVInterface = done(devinput_create_spec_arg(Some(CreateDataASMRenamingSpec(unitname))))

  def ViewUnit(unitname: Unitname): KIVInterface = devinput_edit_unit_arg(unitname)

  /** Hides the unit in the graph of the project. */
  def hideUnit(unitname: Unitname): KIVInterface = {
    DialogFct.hide_unit_in_graph(unitname)
    fail()
  }

  def ViewSignature(unitname: Unitname): KIVInterface = {
    // The signature is taken from the graph, so it can be shown for a unit that is not open.
    print_info(lformat("Signature of ~A", unitname.pp_unitname), kiv.printer.Prettyprint.xpp(devinfodvg.get_unitsig_dvg(unitname).toSig))
    fail()
  }

  /** Exports the project as HTML (with the parts asked for) into the documentation directory. */
  def ExportProjectHTML(includeTheoremBases: Boolean, includeSymbols: Boolean, includeStatistics: Boolean, includeProofs: Boolean): KIVInterface = {
    // The pages go to the html subdirectory of the documentation directory under the current
    // working directory.
    val docdir = Directory.concdir(file.pwd(), GlobalFileDirNames.doc_directory)
    val htmldir = Directory.concdir(docdir, "html")
    val xsl = {
      val in = getClass.getResourceAsStream("/kiv/command/Html.xsl")
      // The stylesheet is read as UTF-8 from the classpath. The stream is closed in finally, even
      // if reading fails.
      try new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) finally in.close()
    }
    /* the page of a unit (element tag): its text, its statistic and its theorem base, with the
       stylesheet the page names (save_xml_file, level 1: ../../../xsl/<name>.xsl) */
    def export_unit(du: Devunit, tag: String, text: String): Unit = {
      // The page starts as an element named by tag, holding the unit's text.
      val body = new StringBuilder(lformat("<~A name=\"~A\">~%<TEXT>~A</TEXT>~%", tag, du.unitname.name, text))
      // The unit's base is loaded only when one of the three parts needs it. A failed load is
      // ignored, so the page keeps its text without these parts.
      if (includeTheoremBases || includeStatistics || includeProofs)
        orl(() => {
          val base = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(unitlemmadir(du.unitname))
          if (includeStatistics) {
            val linfos = LemmainfoList.toLemmainfoList(base.thelemmas)
            val (steps, interactions) = linfos.statistic_steps_and_interactions
            body.append(lformat("<STATISTIC theorems=\"~A\" proved=\"~A\" axioms=\"~A\" interactions=\"~A\" steps=\"~A\"/>~%",
              linfos.statistic_theorems.length, linfos.statistic_proved_count, linfos.statistic_axiom_count, interactions, steps))
          }
          // Either flag adds the base. Proofs are included in it only with includeProofs.
          if (includeTheoremBases || includeProofs) body.append(base.xml_lemmabase(includeProofs))
        }, () => ())
      body.append(lformat("</~A>~%", tag))
      kiv.gui.file.save_xml_file(1, body.toString, new java.io.File(Directory.concdir(htmldir, du.unitname.name + ".xml")))
      // The stylesheet is copied to a per-unit file three levels up from the html directory, so
      // the relative path that the page names resolves to it.
      kiv.gui.file.overwrite_til_ok(xsl, new java.io.File(Directory.concdir(htmldir, "../../../xsl/" + du.unitname.name + ".xsl")).getCanonicalPath)
    }
    // Only non-library specifications with a loaded specification are exported.
    for (ds <- devinfodvg.devspeclist.filter(d => !d.libp && d.specspec.isDefined)) {
      // The specification text is built with the used specifications that are loaded. A link is
      // made for every used name.
      val used = ds.specusing.flatMap(n => devinfodvg.devspeclist.find(_.specname == n).flatMap(_.specspec))
      val links = ds.specusing.map(n => kiv.latex.Htmllink(n + ".xml", n))
      export_unit(ds, "SPEC", ds.specspec.get.html_spec(used, links))
    }
    // a module: its export specification and its implementation (the import enriched by the procedures)
    for (dm <- devinfodvg.devmodlist.filter(d => !d.libp && d.modmodule.isDefined)) {
      val m = dm.modmodule.get
      // A module page holds a link to its export specification, followed by its implementation
      // specification, with the import specification as the used one.
      export_unit(dm, "MODULE", lformat("<pre>export ~A</pre>~A", kiv.latex.HtmlFct.htmllink(dm.modexport + ".xml", dm.modexport),
        m.implemspec.html_spec(List(m.importspec), List(kiv.latex.Htmllink(dm.modimport + ".xml", dm.modimport)))))
    }
    show_info(lformat("The project is exported to ~Ahtml/.", docdir))
    // The symbol table is printed last. Its resulting state is not kept, since the command ends
    // with fail.
    if (includeSymbols) devinput_print_symbol_table
    fail()
  }

  def CopySpecification(unitname: Option[Unitname]): KIVInterface =
    // With no unit given, an empty list is passed.
    done(devinput_create_spec_arg(Some(CreateBasicSpec(unitname.toList))))

  def UninstallUnit(unitname: Unitname): KIVInterface = done(devinput_uninstall_unit_arg(unitname))
  def UninstallSpecifications(unitnames: List[Unitname]): KIVInterface = done(devinput_uninstall_spec_arg(unitnames))
  def UninstallModule(): KIVInterface = done(devinput_uninstall_module)
  def ReloadUnit(unitname: Unitname): KIVInterface = done(devinput_reload_unit_full_arg(Some(unitname)))
  def ReloadUnitFull(unitname: Option[Unitname]): KIVInterface = done(devinput_reload_unit_full_arg(unitname))
  def ReloadSpecification(): KIVInterface =
    reloadUnits(choose_names("Reload which specifications?", devinfodvg.devinstalledspecs.sorted).map(Specname(_)))
  def ReloadModule(): KIVInterface =
    reloadUnits(choose_names("Reload which modules?", devinfodvg.devinstalledmods.sorted).map(Modulename(_)))
  /** Reloads the units one after the other: with units open as the current unit's reload (which opens
   * them again), else as the graph's Reload (ReloadonlythisUnit). */
  private def reloadUnits(units: List[Unitname]): KIVInterface =
    // The units are handled in order. While a unit is current, each is fully reloaded, which opens
    // it again. Otherwise the graph reloads it, the jgraph is updated, and the graph is saved
    // after each unit.
    done(units.foldLeft[Devinfo](this)((devinfo, unitname) =>
      if (devinfo.devinfocurrentunitp) devinfo.devinput_reload_unit_full_arg(Some(unitname))
      else devinfo.copy(devinfodvg = devinfo.reload_unit(unitname).update_jgraph()).save_devgraph_if_necessary()))
  def ReloadonlythisUnit(unitname: Unitname): KIVInterface = {
    // An open proof of the unit is closed first, and the unit is then reloaded in the graph.
    val devinfo = close_proof_if_open(unitname)
    val dvg = devinfo.reload_unit(unitname)
    done(devinfo.copy(devinfodvg = dvg).save_devgraph_if_necessary())
  }
  def CreateSpecification(): KIVInterface = done(devinput_create_spec_arg())
  def CreateModule(): KIVInterface = done(devinput_create_module)

  /** Sends the heuristics of the current unit to the front end. */
  def TransmitHeuristicsState(): KIVInterface = {
    devinfosysinfo.dlg_send_current_heuristics
    fail()
  }

  def ShowTheorembase(): KIVInterface = devinput_show_theorembase
  def ShowUnitsummary(): KIVInterface = devinput_show_unit_summary
  def ShowTheoremPopup(lemname: String): KIVInterface = devinput_theorem_display_popup_menu_arg(lemname)
  def ShowNewTheoremPopup(lemname: String): KIVInterface = devinput_theorem_display_popup_menu_arg(lemname)

  /** Sets the features of the theorem. */
  def SetTheoremFeatures(lemname: String, features: List[String]): KIVInterface = {
    // The feature names are split into known internal features and unknown ones. Any unknown one
    // ends the command before the base changes.
    val (good, bad) = LoadFct.convert_usedfors_to_internal(features)
    if (bad.nonEmpty) print_warning_fail(lformat("Unknown features: ~{~A~^, ~}", bad))
    // The features of the one theorem are replaced by the converted list, whatever it had before.
    change_features(Some(List(lemname)), "", _ => true, b => ns => b.change_features_of_lemmas(ns, _ => good))
  }

  /** Adds the variants of the theorem (of the given type) as new theorems. */
  def generateLemmaVariants(theoremname: String, varianttype: String): KIVInterface = {
    val base = devinfobase
    val linfo = base.thelemmas.find(_.lemmaname == theoremname).getOrElse(fail())
    // The variant kind is found by its default name, and an unknown name ends with a warning.
    val vtype = List(kiv.lemmabase.CNFVariant, kiv.lemmabase.CriticalPairVariant).find(_.defaultName == varianttype)
      .getOrElse(print_warning_fail(lformat("Unknown kind of variant ~A", varianttype)))
    // The variant name is the theorem name, a dash, and the default name with its spaces turned
    // into dashes. For example, theorem t with kind "a b" gives "t-a-b".
    val variants = List(kiv.lemmabase.LemmaVariant(vtype, theoremname + "-" + vtype.defaultName.replace(' ', '-'), Nil, Some(theoremname)))
    // Variants whose name is already in the base are dropped. If none remain, the command ends.
    val thms = linfo.lemma_variants(variants).filterNot(t => base.thelemmas.exists(_.lemmaname == t.theoremname))
    if (thms.isEmpty) print_info_fail("There are no new variants.", "")
    done(with_base(base.add_some_linfos_fast_nocheck(thms.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))))
  }

  /** Lets the user choose simplifier rules that are not used (hidden) in the unit. */
  def HideSimplifierRules(): KIVInterface = {
    val sysinfo = devinfosysinfo
    val datas = sysinfo.sysdatas
    // Each simplifier rule of each instance base of each used specification becomes a triple of
    // specification name, instance name and theorem name.
    val names = datas.speclemmabases.flatMap(sb => sb.speclbbases.flatMap(ib => ib.instlbbase.thelemmas.filter(_.is_simprule)
      .map(l => List(sb.speclbname, ib.instlbname, l.lemmaname))))
    val sel = OutputFunctions.print_multichoice_list("Hide which simplifier rules?", names.map(_.mkString(" ")))._1
    if (sel.isEmpty) fail()
    val hidden = sel.map(i => names(i - 1))
    // The file name is appended directly to the true name of the lemma directory.
    val filename = datas.lemmadirectory.truename + GlobalFileDirNames.hidden_simp_rules_filename
    // One triple is written per line, with spaces between its parts. The chosen set replaces the
    // file's old content.
    kiv.gui.file.overwrite_til_ok(hidden.map(_.mkString(" ")).mkString("", "\n", "\n"), filename)
    // The hidden rules replace the previous ones, and the simplifier data is recomputed from the
    // current base.
    val sysinfo1 = sysinfo.setSysdatas(datas.copy(hiddensimprules = hidden)).adjust_sysinfo_simpstuff(devinfobase, devinfodvg)
    done(set_devinfosysinfo(sysinfo1))
  }

  /* ============================== goals and trees ============================== */

  def openGoalPopup(shiftPressed: Boolean, ctree_path: List[Int]): KIVInterface = {
    val sysinfo = devinfosysinfo
    val tree = devinfoctree
    // The conclusion of the node at the given path is shown in the popup.
    val seqs = List(tree.tree_select(Treepath(ctree_path)).concl_2)
    DialogFct.display_popup_menu(seqs.map(s => kiv.printer.Prettyprint.xpp(s)))
    fail()
  }

  def openGoalMultiplePopup(shiftPressed: Boolean, ctree_paths: List[List[Int]]): KIVInterface = {
    val tree = devinfoctree
    // Each path gives one entry of the popup, taken from the same current tree.
    DialogFct.display_popup_menu(ctree_paths.map(p => kiv.printer.Prettyprint.xpp(tree.tree_select(Treepath(p)).concl_2)))
    fail()
  }

  def SwitchGoalMenu(): KIVInterface = done(devinput_switch_goal)
  def SwitchGoal(id: Int): KIVInterface = done(devinput_switch_goal_arg(devinfosysinfo.treewindow, id))
  def NextGoal(): KIVInterface = done(devinput_switch_to_next_goal)
  def PreviousGoal(): KIVInterface = done(devinput_switch_to_previous_goal)
  def OpenGoals(): KIVInterface = devinput_show_open_goals
  def ShowGoalinfo(): KIVInterface = devinput_show_goal_info

  /** Makes the current goal the current sequent again (a new proof step of its own). */
  def GoalAgain(): KIVInterface = {
    val sysinfo = devinfosysinfo
    // Outside a goal state, the command ends with a warning.
    if (!sysinfo.sysstate.isInstanceOf[Goalstate]) print_warning_fail("There is no current goal.")
    // The state switches again to the current goal, with the current sequent information.
    done(set_devinfosysinfo(sysinfo.switch_to_goal(sysinfo.currentgoal, devinfoseqinfo)))
  }

  /** The current goal again, with its induction hypotheses made available again. */
  def GoalAgainWithIndhyp(): KIVInterface = {
    val ginfo = devinfogoalinfo
    // The applied-induction-hypothesis flag is cleared on the current goal information, so the
    // hypotheses can be used again.
    done(adjust_goalinfo(ginfo.setAppliedindhypp(false)))
  }

  /**
   * Searches a counterexample for the current goal (the rule counterexample with the given
   * parameters, else with those the user gives); the proof is not changed.
   */
  def Counterexample(arg: Option[(List[Expr], Boolean, Boolean)]): KIVInterface = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.sysstate.isInstanceOf[Goalstate]) print_warning_fail("There is no current goal.")
    val (fmas, abstractionp, infinitesetsp) =
      // Without arguments, the parameters are read with the first premise of the unit's current
      // sequent.
      arg.getOrElse(kiv.rule.CounterexampleRule.read_counterexample_parameters(get_unitinfo.unitinfoseq.prem(1), this))
    // The first flag is false here, while ApplyRule passes true after its own test. The rule runs
    // with interactive heuristics and an Oktestres result.
    done(devinput_apply_rule_arg(Applyrulecmdparam(false, "counterexample", kiv.rule.Cntexarg(fmas, abstractionp, infinitesetsp),
      GoalinfoFct.interactive_heu, Oktestres)))
  }

  /** Makes the theorem of the current proof a lemma of the proof (see MakeLemma). */
  def MakeCurrentLemma(): KIVInterface = MakeLemma(devinfosysinfo.treewindow, None)

  def PrintSimplifierrules(): KIVInterface = devinput_print_simprules

  def ViewSpecheuinfo(): KIVInterface = {
    val base = devinfobase
    print_info("Heuristic information", lformat("less predicates: ~{~A~^, ~}~%size functions: ~{~A~^, ~}~%constructor functions: ~{~A~^, ~}",
      base.get_prds, base.get_sizefcts, base.get_constrfcts))
    fail()
  }
  def ViewPatterns(): KIVInterface = viewPatterns()
  def ViewConfigFile(): KIVInterface = devinput_view_configs

  /** Shows the history of the rules applied on the branch of the current goal. */
  def AnalyzeBranch(): KIVInterface = {
    val tree = devinfoctree
    val path = devinfoctreepath.thetreepath
    // For a path of length n, the nodes at its prefixes of length 0 to n-1 are taken. Open
    // sequents (seqp) are skipped. For path [1,2], the root and the node at [1] give the rule
    // names, root first.
    val rules = (0 until path.length).toList.map(n => tree.tree_select(Treepath(path.take(n)))).filterNot(_.seqp).map(_.comment.comhist.histrulename)
    print_info("Rules applied on the branch", rules.mkString("\n"))
    fail()
  }

  def LatexTheorems(): KIVInterface = done(devinput_print_lemmas)
  def LatexProofProtocol(): KIVInterface = done(devinput_proof_protocol)
  def LatexMegaStatistic(): KIVInterface = done(devinput_latex_lemma_statistics)
  def LatexUsedProperties(): KIVInterface = done(devinput_print_properties)
  def LatexSpecification(): KIVInterface = done(devinput_latex_spec)

  def ShowCurrentTree(dontrec: Boolean): KIVInterface = {
    val unit_info = get_unitinfo
    done(set_devinfosysinfo(unit_info.unitinfosysinfo.show_current_tree(dontrec, unit_info)))
  }

  def BeginSubproof(seq: Seq, commandlist: List[CosiCommand]): KIVInterface = done(devinput_subproof_arg(seq, commandlist))

  /** Ends the subproof: its result is kept, the enclosing proof becomes the current one again. */
  def EndSubproof(): KIVInterface = {
    val unit_info = get_unitinfo
    // The backup list works as a stack. Its head holds the commands, sysinfo and tree of the
    // enclosing proof.
    unit_info.unitinfobackup match {
      case Nil => print_warning_fail("There is no subproof.")
      case (cmds, sysinfo, treeinfo) :: rest =>
        // The subproof's sysinfo and tree are kept as its result before they are replaced.
        val result = (unit_info.unitinfosysinfo, unit_info.unitinfotreeinfo)
        // A tree window is closed only when one is open. A value of 0 means there is none.
        if (unit_info.unitinfosysinfo.treewindow != 0) DialogFct.close_treewin(unit_info.unitinfosysinfo.treewindow)
        // The enclosing proof is restored and the backup is popped. The subproof result is put in
        // front of the earlier results.
        val ui = unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = treeinfo, unitinfobackup = rest,
          unitinfosubproofresults = result :: unit_info.unitinfosubproofresults)
        // The command list is restored from the backup, so commands that were queued before the
        // subproof run again.
        val devinfo = put_unitinfo(ui).copy(devinfocurrentcommands = cmds)
        devinfo.correct_window
        done(devinfo)
    }
  }

  def AddFeature(): KIVInterface = {
    val names = choose_names("Add a feature to which theorems?", lemmanames)
    // A single feature name is read. It may convert to several internal features.
    val feature = OutputFunctions.read_new_name("Feature", "Enter the feature:", Nil)
    val (good, bad) = LoadFct.convert_usedfors_to_internal(List(feature))
    if (bad.nonEmpty) print_warning_fail(lformat("Unknown feature ~A", feature))
    // Each converted feature is added in turn to all chosen theorems.
    change_features(Some(names), "", _ => true, b => ns => good.foldLeft(b)((b1, f) => b1.add_feature_to_lemmas(ns, f)))
  }

  def DeleteFeature(): KIVInterface = {
    // Only theorems that have at least one feature are offered.
    val names = choose_names("Delete a feature of which theorems?", devinfobase.thelemmas.filter(_.simpfeatures.nonEmpty).map(_.lemmaname).sorted)
    // The features offered are those of the chosen theorems, without duplicates. Each chosen
    // feature is removed from all chosen theorems.
    val features = devinfobase.thelemmas.filter(l => names.contains(l.lemmaname)).flatMap(_.simpfeatures).distinct
    val fs = choose_names("Delete which features?", features)
    change_features(Some(names), "", _ => true, b => ns => b.del_features_of_lemmas(ns, fs))
  }

  /** Merges the theorems of another theorem base (of an exported directory) into the base. */
  def MergeExternBase(): KIVInterface = {
    // The export subdirectory of the current unit is offered as the default directory.
    val dir = kiv.gui.Edit.read_export_directory(List(Directory(Directory.concdir(unitdir(devinfocurrentunit).truename, GlobalFileDirNames.export_subdirectory))))
    val xbase = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(dir)
    val base = devinfobase
    // The external theorems are merged into the current list.
    val merged = LemmainfoList.toLemmainfoList(base.thelemmas).merge_lemmas(xbase.thelemmas)
    // Names that were not in the base before are added to addedlemmas, without duplicates.
    val newnames = merged.map(_.lemmaname).filterNot(base.thelemmas.map(_.lemmaname).contains)
    done(with_base(base.copy(thelemmas = merged, addedlemmas = (base.addedlemmas ::: newnames).distinct)))
  }

  def UpdateProof(): KIVInterface = done(devinput_update_lemma)

  /**
   * Continues the proof of the current branch with the heuristics (e.g. the replay of the old
   * proof): they are switched on, the command loop applies them in its next steps.
   */
  def Continue(): KIVInterface = {
    val sysinfo = devinfosysinfo
    // The heuristics are switched on by passing false, as EnableHeuristics(true) does, but without
    // initialising them first.
    done(set_devinfosysinfo(sysinfo.heuristics_set(false, sysinfo.currentheuristics)))
  }

  def TreeContinue(id: Int): KIVInterface =
    // Only the window of the current proof can continue. Any other window gets a warning.
    if (id != devinfosysinfo.treewindow) print_warning_fail("You can only continue the current proof.")
    else Continue()

  def HideFormulas(): KIVInterface = {
    val seq = devinfoseq
    val fmas = seq.ant ::: seq.suc
    // All formulas are listed, antecedent first and then succedent, numbered from 1 across both.
    val sel = OutputFunctions.print_multichoice_list("Hide which formulas?", fmas.map(kiv.printer.Prettyprint.xpp))._1
    if (sel.isEmpty) fail()
    val antn = seq.ant.length
    // Positions up to the length of the antecedent become left positions. Higher positions are
    // shifted into the succedent. With 2 antecedent and 3 succedent formulas, position 4 becomes
    // Rightloc 2.
    val locs = sel.map(i => if (i <= antn) kiv.rule.Fmapos(kiv.rule.Leftloc, i) else kiv.rule.Fmapos(kiv.rule.Rightloc, i - antn))
    // A backtrack point is set before weakening, so that Backtrack can restore the hidden
    // formulas.
    done(set_a_backtrackpoint_devinfo.devinput_apply_rule_arg(
      Applyrulecmdparam(false, "weakening", kiv.rule.Fmaposlistarg(locs), GoalinfoFct.interactive_heu, Oktestres)))
  }

  def ViewFeatures(): KIVInterface = {
    val linfos = devinfobase.thelemmas.filter(_.simpfeatures.nonEmpty).sortBy(_.lemmaname)
    print_info("Features of theorems", linfos.map(l => lformat("~A: ~{~A~^ ~}", l.lemmaname, l.simpfeatures)).mkString("\n"))
    fail()
  }

  def ViewParserAbbreviations(): KIVInterface = devinput_view_parser_abbrevs
  def ViewAssertions(): KIVInterface = devinput_view_assertions
  def ViewSysinfo(): KIVInterface = devinput_show_sysinfo
  def LatexReplay(): KIVInterface = done(devinput_print_replay)
  def LoadParserAbbrevations(): KIVInterface = done(devinput_load_parser_abbrevs)
  def SaveParserAbbrevations(): KIVInterface = devinput_save_parser_abbrevs
  def PrintSpecifications(): KIVInterface = done(devinput_latex_all_specs)
  def PrintModules(): KIVInterface = done(devinput_latex_all_mods)
  def PrintShortLemmainfos(): KIVInterface = done(devinput_latex_lemma_statistics)
  def PrintSymbolTable(): KIVInterface = done(devinput_print_symbol_table)

  def PruneTree(id: Int, path: Option[Treepath]): KIVInterface = path match {
    case Some(p) => done(devinput_prune_tree_arg(id, p))
    case None => done(devinput_prune_tree)
  }
  def ReplayAdjustRuleTree(id: Int, path: Option[Treepath]): KIVInterface = path match {
    case Some(p) => done(devinput_replay_adjust_rule_arg(id, p))
    case None => print_warning_fail("Select a node of the tree.")
  }

  /** Keeps (or no longer keeps) the tree window when a new tree is shown. */
  def KeepTree(id: Int, keep: Boolean): KIVInterface = {
    val sysinfo = devinfosysinfo
    // A request for any window other than the current tree window changes nothing.
    if (id != sysinfo.treewindow) fail()
    done(set_devinfosysinfo(sysinfo.setSysoptions(sysinfo.sysoptions.set_dontrecycletreewindowp(keep))))
  }

  def QuitTree(id: Int): KIVInterface = {
    val sysinfo = devinfosysinfo
    DialogFct.close_treewin(id)
    // Closing the current tree window resets treewindow to 0. Another window is instead removed
    // from the list of proof windows.
    val sysinfo1 = if (id == sysinfo.treewindow) sysinfo.setTreewindow(0)
                   else sysinfo.setProofwindows(sysinfo.proofwindows.filterNot(_.treewinid == id))
    done(set_devinfosysinfo(sysinfo1))
  }

  def CollapseTree(id: Int): KIVInterface = {
    DialogFct.collapse_treewin(id)
    fail()
  }

  def SavePruneViewTree(id: Int): KIVInterface = done(devinput_save_prune_viewold_arg(id, devinfoctreepath))
  def MarkSimprules(id: Int): KIVInterface = viewUsedSimprules()
  def MarkRules(id: Int): KIVInterface = AnalyzeBranch()
  def ApplyVDInduction(id: Int): KIVInterface = done(devinput_apply_vdinduction_arg(id, devinfoctreepath))
  def ApplyProofLemma(id: Int): KIVInterface = done(devinput_apply_proof_lemma_arg(id, devinfoctreepath))

  /** Replays the proof of the tree window on the current goal. */
  def ReplayTree(id: Int): KIVInterface = {
    val tree = devinfoctree
    // The whole current tree is replayed onto the node at the current tree path.
    done(devinput_replay_subtree(tree, devinfoseqinfo, devinfoctreepath))
  }

  /** Replays the stored proof of the theorem (with the given heuristics). */
  /**
   * Replays the stored proof of the theorem: a new proof is begun and the rules of the stored
   * tree (after its normalize step) are applied again; where a rule no longer applies, its goal
   * stays open. Without a stored proof the new proof is begun (with the heuristics).
   */
  def ReplayProof(name: String, heu_names: Option[List[String]]): KIVInterface = {
    val linfo = LemmainfoList.toLemmainfoList(devinfobase.thelemmas).get_lemma(name)
    // The old proof is loaded only when one exists or is stored.
    val old = if (linfo.proofexistsp || linfo.proofstoredp) Some(load_lemma_proof(linfo)) else None
    // A new proof is begun without loading and without discarding. Heuristics are off only when no
    // heuristic names are given, in which case heu_names is None.
    val devinfo = devinput_continue_proof_arg(Beginproofcmdparam(name, false, false, heu_names.isEmpty, heu_names))
    done(old match {
      case Some((tree0, infos)) =>
        // The stored root step is skipped only when both the stored tree and the new one start
        // with a normalize step, so that the stored rules line up with the new goal.
        val tree = if (kiv.util.Misc.is_normalize_step(tree0) && kiv.util.Misc.is_normalize_step(devinfo.devinfoctree)) tree0.subtr.head else tree0
        // A stored tree that is a bare sequent has no rules, so the new proof is returned as it
        // is.
        if (tree.seqp) devinfo else devinfo.devinput_replay_subtree(tree, infos, devinfo.devinfoctreepath)
      case None => devinfo
    })
  }

  /** Makes a lemma of the goal at the tree path (named as given, or asked for). */
  def MakeLemma(id: Int, path_name: Option[(Treepath, String)]): KIVInterface =
    done(devinput_make_lemma_arg(id, path_name))

  def FileSave(): KIVInterface = Save()

  /** Applies the rule to the current goal (tested first). */
  def ApplyRule(name: String): KIVInterface = {
    val sysinfo = devinfosysinfo
    // Rule lookup failure becomes a warning that names the rule.
    val rule = orl(() => KivRules.get_any_rule(name, sysinfo.allrulebags), () => print_warning_fail(lformat("Unknown rule ~A", name)))
    val testres = rule.check(devinfoseq, devinfogoalinfo, this)
    // The rule is tested on the current sequent and goal information first. If the test gives no
    // result, the command ends before anything is applied.
    if (testres.notestresp) print_warning_fail(lformat("The rule ~A is not applicable.", name))
    // The test result is passed with the rule, with an empty argument and interactive heuristics.
    done(devinput_apply_rule_arg(Applyrulecmdparam(true, name, Emptyarg, GoalinfoFct.interactive_heu, testres)))
  }

  def ApplyRuleArg(param: Applyrulecmdparam): KIVInterface = done(devinput_apply_rule_arg(param))
  def ApplyHotLemma(lemname: String, specname: String, instname: String): KIVInterface = done(devinput_hotlemmas_arg(lemname, specname, instname))
  def ViewSpecLemma(lemname: String, specname: String, instname: String): KIVInterface = devinput_view_speclemma_arg(lemname, specname, instname)
  /**
   * The specification name is used as the instance name as well.
   */
  def ViewSpecTheorem(specname: String, name: String): KIVInterface = devinput_view_speclemma_arg(name, specname, specname)
  def ApplyLemma(name: String): KIVInterface = done(devinput_apply_lemma_arg(name))

  /* ============================== proof reuse (verification of proofs) ============================== */

  def InitVerify(): KIVInterface = done(set_devinfosysinfo(devinfosysinfo.setSysstate(Goalstate(true))))
  def ExitVerify(): KIVInterface = done(set_devinfosysinfo(devinfosysinfo.setSysstate(Goalstate(false))))

  def Backtrace(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface =
    VerifyInfo(backtraceconditionlist, backtracenodeinfolist)

  def VerifyInfo(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface = {
    // zip pairs conditions with node information and stops at the shorter of the two lists.
    print_info("Conditions", backtraceconditionlist.zip(backtracenodeinfolist).map(x => lformat("~A: ~{~A~^, ~}", x._2, x._1)).mkString("\n"))
    fail()
  }

  def EvalCounterExample(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface =
    VerifyInfo(backtraceconditionlist, backtracenodeinfolist)

  /** Adds (or asks for) global heuristic information. */
  def AddGlobalHeuinfo(nameinfo: Option[(String, Heuinfo)]): KIVInterface = nameinfo match {
    // A given pair is stored under its name. Without one, the current information is only shown.
    case Some((name, info)) => done(set_devinfosysinfo(devinfosysinfo.set_heuristic_info(name, info)))
    case None => viewHeuristicInfo()
  }

  def CntexContinueInfo(): KIVInterface = viewHeuristicInfo()

  def AddTheoremUnit(unitname: Unitname): KIVInterface = done(devinput_add_theorem_unit_arg(unitname))
  /**
   * The flag on the state is toggled.
   */
  def SwitchWindowsFlag(): KIVInterface = done(copy(devinfoswitchwindowsp = !devinfoswitchwindowsp))

  /** Replaces the theorems of the base with the same names by the given ones. */
  def ChangeLemmas(thmlist: List[Theorem]): KIVInterface = {
    val base = devinfobase
    // The theorems are split by name. Existing ones are substituted and new ones are added. Unlike
    // LoadTheorems, no change checks run, and an empty list leaves the base as it was.
    val (changed, added) = thmlist.partition(t => base.thelemmas.exists(_.lemmaname == t.theoremname))
    val base1 = base.subst_lemmas_in_base(changed.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))
      .add_some_linfos_fast_nocheck(added.map(t => AddLemma.create_new_theo_linfo(t, Userlemma)))
    done(with_base(base1))
  }
}
