package kiv.kivstate

import kiv.command._
import kiv.communication.CosiCommand
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, Project, file}
import kiv.gui.{DialogDevinfo, DialogFct, EditDevinfo, OutputFunctions}
import kiv.lemmabase._
import kiv.printer.Prettyprint.lformat
import kiv.project._
import kiv.proof._
import kiv.rule.ProoflemmaDevinfo
import kiv.signature.GlobalSig
import kiv.module.Module
import kiv.spec.{InstantiatedSpec5, Spec}
import kiv.util.{Basicfuns, Exiterror, Failure, Fileerror, KivType, Stoperror}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The state of the engine: the project (its development graph, the loaded units, the theorem
 * bases of the used specifications, the project configuration, the known projects) and the unit
 * being worked on (devinfocurrentunit; its state is the Unitinfo of that name in devinfounits).
 *  - devinfocurrentcommands: commands queued to run without the user (with the flag whether
 *    heuristics may run before the command)
 *  - devinfononinteractivep: queued commands are being run
 *  - devinforetryp: the last command changed the state, the command loop starts a new step
 *  - devinfoswitchwindowsp: switching units also switches the windows
 *  - proofdone, proofstep, prooffailed, proofunchanged: the state of a proof run without the
 *    user (done, commands left, failed, nothing changed)
 */
case class Devinfo(devinfodvg: Devgraph,
                   devinfounits: List[Unitinfo],
                   devinfocurrentunitopt: Option[Unitname],
                   devinfobases: List[(String, List[(String, List[String])], List[Speclemmabase])],
                   devinfoconfigs: List[(String, List[List[String]])],
                   devinfocurrentcommands: List[(CosiCommand, Boolean)],
                   devinfononinteractivep: Boolean,
                   devinforetryp: Boolean,
                   devinfoswitchwindowsp: Boolean,
                   devinfoprojects: List[Project],
                   proofdone: Boolean,
                   proofstep: List[CosiCommand],
                   prooffailed: Boolean,
                   proofunchanged: Boolean)
  extends KivType
  with KIVInterfaceDevinfo
  with ProofDevinfo
  with DatasFctDevinfo
  with ControlloopDevinfo
  with EditDevinfo
  with DialogDevinfo
  with ModreloadDevinfo
  with ShowDevinfo
  with UninstallDevinfo
  with DeleteDevinfo
  with LatexProjectDevinfo
  with ProvedstateDevinfo
  with LockedstateDevinfo
  with SelectDevinfo
  with LoadDevinfo
  with ReloadUnitDevinfo
  with ReloadDevinfo
  with DevprovedDevinfo
  with LocksDevinfo
  with CreateunitDevinfo
  with InstallDevinfo
  with AddLabelsDevinfo
  with SystemCmdsDevinfo
  with HotlemmasDevinfo
  with SubproofDevinfo
  with ProoflemmaCmdDevinfo
  with LatexcmdDevinfo
  with PrunetreeDevinfo
  with GoalsDevinfo
  with LemmaPopupDevinfo
  with UnitDevinfo
  with ProoflemmaDevinfo
  with CopyLemmaDevinfo
  with RenameLemmasDevinfo
  with SaveLemmasDevinfo
  with ShowLemmasDevinfo
  with UnlockDevinfo
  with TocosiDevinfo {

  /**
   * Copy with the field names and with the names the callers use for some of them:
   * devinfocurrentunit (the Option of the current unit), nonintp (= devinfononinteractivep),
   * switchwindowsflag (= devinfoswitchwindowsp). Where a field is given under both names, the
   * value that differs from the current one wins.
   */
  def copy(devinfodvg: Devgraph = this.devinfodvg,
           devinfounits: List[Unitinfo] = this.devinfounits,
           devinfocurrentunit: Option[Unitname] = this.devinfocurrentunitopt,
           devinfobases: List[(String, List[(String, List[String])], List[Speclemmabase])] = this.devinfobases,
           devinfoconfigs: List[(String, List[List[String]])] = this.devinfoconfigs,
           devinfocurrentcommands: List[(CosiCommand, Boolean)] = this.devinfocurrentcommands,
           devinfononinteractivep: Boolean = this.devinfononinteractivep,
           nonintp: Boolean = this.devinfononinteractivep,
           devinforetryp: Boolean = this.devinforetryp,
           devinfoswitchwindowsp: Boolean = this.devinfoswitchwindowsp,
           switchwindowsflag: Boolean = this.devinfoswitchwindowsp,
           devinfoprojects: List[Project] = this.devinfoprojects,
           proofdone: Boolean = this.proofdone,
           proofstep: List[CosiCommand] = this.proofstep,
           prooffailed: Boolean = this.prooffailed,
           proofunchanged: Boolean = this.proofunchanged): Devinfo =
    new Devinfo(devinfodvg, devinfounits, devinfocurrentunit, devinfobases, devinfoconfigs,
      devinfocurrentcommands,
      if (devinfononinteractivep != this.devinfononinteractivep) devinfononinteractivep else nonintp,
      devinforetryp,
      if (devinfoswitchwindowsp != this.devinfoswitchwindowsp) devinfoswitchwindowsp else switchwindowsflag,
      devinfoprojects, proofdone, proofstep, prooffailed, proofunchanged)

  /* ------------------------------ the current unit ------------------------------ */

  def devinfocurrentunitp: Boolean = devinfocurrentunitopt.isDefined

  /** The current unit; fails when there is none. */
  def devinfocurrentunit: Unitname = devinfocurrentunitopt match {
    case Some(name) => name
    case None => fail()
  }

  def currentUnit: Option[Unitname] = devinfocurrentunitopt

  def projectname: String = devinfodvg.projectname

  /** The state of the unit with this name; fails when it is not loaded. */
  def find_unitinfo(unit_name: Unitname): Unitinfo =
    devinfounits.find(_.unitinfoname == unit_name) match {
      case Some(ui) => ui
      case None => fail()
    }

  /** The state of the current unit; fails when there is none. */
  def get_unitinfo: Unitinfo = find_unitinfo(devinfocurrentunit)

  def devinfounitinfo: Unitinfo = get_unitinfo

  /** Stores the state of a unit (replacing the old state of the unit, or adding it). */
  def put_unitinfo(unit_info: Unitinfo): Devinfo =
    copy(devinfounits = DevinfoFct.put_unitinfo_h(unit_info.unitinfoname, unit_info, devinfounits))

  /** Moves the unit to the front of the loaded units; fails when it is not loaded. */
  def switch_unitinfo(unit_name: Unitname): Devinfo =
    copy(devinfounits = DevinfoFct.switch_unitinfo_h(unit_name, devinfounits))

  def remove_unitinfos(unit_names: List[Unitname]): Devinfo =
    copy(devinfounits = devinfounits.filterNot(ui => unit_names.contains(ui.unitinfoname)),
      devinfocurrentunit = devinfocurrentunitopt.filterNot(unit_names.contains))

  def devinfosysinfo: Systeminfo = get_unitinfo.unitinfosysinfo

  def set_devinfosysinfo(sysinfo: Systeminfo): Devinfo =
    put_unitinfo(get_unitinfo.copy(unitinfosysinfo = sysinfo))

  def devinfobase: Lemmabase = get_unitinfo.unitinfobase
  def devinfotreeinfo: Treeinfo = get_unitinfo.unitinfotreeinfo
  def devinfoctree: Tree = get_unitinfo.unitinfoctree
  def devinfoseqinfo: List[Goalinfo] = get_unitinfo.unitinfoseqinfo
  def devinfoseq: Seq = get_unitinfo.unitinfoseq
  def devinfogoalinfo: Goalinfo = get_unitinfo.unitinfogoalinfo
  def devinfoctreepath: Treepath = devinfogoalinfo.goaltreepath
  def devinfospecbases: List[Speclemmabase] = devinfosysinfo.sysdatas.speclemmabases
  def devinfotopspec: Spec = devinfosysinfo.sysdatas.dataspec

  /**
   * Puts the tree (with the goal infos of its premises) in place of the open goal at the tree
   * path (the whole proof tree for the root path) and selects the next goal.
   */
  def update_treeinfo(treeinfo0: Treeinfo, path: Treepath): Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val old = unit_info.unitinfotreeinfo
    val k = old.treeinfoinfos.indexWhere(_.goaltreepath == path) + 1
    val treeinfo1 = if (path.thetreepath.isEmpty || k == 0) treeinfo0
      else Treeinfo(old.treeinfotree.combine(k, treeinfo0.treeinfotree),
        old.treeinfoinfos.take(k - 1) ::: treeinfo0.treeinfoinfos ::: old.treeinfoinfos.drop(k))
    val treeinfo = treeinfo1.copy(treeinfoinfos = kiv.proof.GoalinfoFct.mark_goals(1, treeinfo1.treeinfoinfos))
    val sysinfo1 = sysinfo.setProofunchangedp(false).adjust_sysinfo(0, treeinfo.treeinfoinfos)
      .setSysproofsteps(treeinfo.treeinfotree.nodecount)
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1, unitinfotreeinfo = treeinfo))
  }

  /** Replaces the goal info of the current goal. */
  def adjust_goalinfo(goalinfo: Goalinfo): Devinfo = {
    val unit_info = get_unitinfo
    val treeinfo = unit_info.unitinfotreeinfo
    val no = unit_info.unitinfosysinfo.currentgoal
    if (no == 0) fail()
    val infos = treeinfo.treeinfoinfos.updated(no - 1, goalinfo)
    put_unitinfo(unit_info.copy(unitinfotreeinfo = treeinfo.copy(treeinfoinfos = infos)))
  }

  /** Inside a subproof (an enclosing proof waits in the backup of the unit). */
  def is_subproof: Boolean = devinfocurrentunitp && get_unitinfo.unitinfobackup.nonEmpty

  /* ------------------------------ queued commands ------------------------------ */

  /**
   * Queues the commands, replacing the queue; heuristics may run before each of them.
   */
  def set_current_devcommands(cmds: List[CosiCommand]): Devinfo =
    copy(devinfocurrentcommands = cmds.map(c => (c, true)), devinfononinteractivep = true)

  /** Runs the commands next (before the queued ones), without heuristics in between. */
  def add_currentdevcommands(cmds: List[CosiCommand]): Devinfo =
    copy(devinfocurrentcommands = cmds.map(c => (c, false)) ::: devinfocurrentcommands,
      devinfononinteractivep = true)

  /** Runs the commands next (before the queued ones); heurp: heuristics may run before them. */
  def add_currentdevcommands_plus(cmds: List[CosiCommand], heurp: Boolean): Devinfo =
    copy(devinfocurrentcommands = cmds.map(c => (c, heurp)) ::: devinfocurrentcommands,
      devinfononinteractivep = true)

  /* ------------------------------ short names (for tests and the TL rules) ------------------------------ */

  def rdvg: Devgraph = devinfodvg
  def rbas: Lemmabase = devinfobase
  def rspb: List[Speclemmabase] = devinfospecbases
  def rtre: Tree = devinfoctree
  def rgis: List[Goalinfo] = devinfoseqinfo

  /** The proof of the current unit searches a counterexample. */
  def is_counterexample_proof: Boolean = devinfocurrentunitp && devinfosysinfo.sysstate.cntexp

  /** Saves the current proof of the current unit as a backtrack point. */
  def set_a_backtrackpoint_devinfo: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    set_devinfosysinfo(sysinfo.set_a_backtrackpoint(unit_info.unitinfoctree, unit_info.unitinfoseqinfo, unit_info.unitinfobase))
  }

  /* ------------------------------ abbreviations and context rewriting ------------------------------ */

  /**
   * The rule "abbreviate expression": the expression of the argument gets a name the user
   * chooses; it is printed with that name and the name can be used in input.
   */
  def abbrev_expr_rule_arg(seq: Seq, info: Goalinfo, testres: kiv.rule.Testresult, arg: kiv.rule.Rulearg): Devinfo = {
    val xpr = arg.thefma
    val sysinfo = devinfosysinfo
    val datas = sysinfo.sysdatas
    val existing = sysinfo.sysabbrevs.map(_._3) ::: datas.dataparserabbrevs.map(_._1.name)
    val name = OutputFunctions.read_new_name("Abbreviation", lformat("Enter a name for~%~A", xpr), existing)
    val sysabbrevs = (Symbol(name), xpr, name) :: sysinfo.sysabbrevs
    kiv.printer.Prettyprint.alias_loop(List(xpr), List(name))
    kiv.parser.Parse.set_parser_abbreviations(datas.dataparserabbrevs ::: sysabbrevs.map(x => (x._1, List(x._2.asInstanceOf[kiv.expr.Expr]))))
    set_devinfosysinfo(sysinfo.copy(sysabbrevs = sysabbrevs))
  }

  /**
   * The entry of the context menu for a rewrite theorem (theorem, specification, instance,
   * argument): its text and the function applying the rewrite rule with it.
   */
  def ctxt_rewrite_entry(lem: (String, String, String, kiv.rule.Rulearg)): (String, () => Devinfo) = {
    val (lemname, specname, instname, arg) = lem
    val label =
      if (specname == "") lemname
      else if (instname == "" || instname == specname) lformat("~A (~A)", lemname, specname)
      else lformat("~A (~A, ~A)", lemname, specname, instname)
    (label, () => set_a_backtrackpoint_devinfo.devinput_apply_rule_arg(
      Applyrulecmdparam(false, "rewrite", arg, GoalinfoFct.interactive_heu, kiv.rule.Oktestres)))
  }

  /** The procedure called first by the program of a DL or rely-guarantee formula. */
  private def called_proc(xpr: kiv.expr.Expr): Option[kiv.prog.Proc] =
    orl(() => {
      val stm = if (xpr.WPFmap) xpr.leading_stm_dlphi else if (xpr.RGFmap) xpr.leading_stm_tlphi() else fail()
      if (stm.callp) Some(stm.proc) else None
    }, () => None)

  /** The rewrite theorems for the procedure called first by the DL or rely-guarantee formula. */
  def rw_rg_lemmas_for_rg_or_dl_call(xpr: kiv.expr.Expr): List[kiv.simplifier.RewriteLemmaEntry] =
    called_proc(xpr) match {
      case Some(proc) => devinfosysinfo.sysdatas.rewritelemmas.getOrElse(proc, Nil)
      case None => Nil
    }

  /** The same for a formula ∀ x. φ with such a DL or rely-guarantee formula φ. */
  def rw_rg_lemmas_for_rg_or_dl_call_forall(xpr: kiv.expr.Expr): List[kiv.simplifier.RewriteLemmaEntry] =
    if (xpr.allp) rw_rg_lemmas_for_rg_or_dl_call(xpr.fma) else Nil

  /* ------------------------------ heuristics ------------------------------ */

  /** Applies the first of the heuristics that applies to the goal; fails when none does. */
  def apply_heuristics(heus: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                       seq: Seq, goalinfo: Goalinfo): Devinfo =
    heus match {
      case Nil => fail()
      case (_, _, heufct) :: rest =>
        orl(() => heufct(seq, goalinfo, this), () => apply_heuristics(rest, seq, goalinfo))
    }

  /** Selects the heuristics and runs their initialisation. */
  def init_heuristics(heus: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Devinfo = {
    val sysinfo = devinfosysinfo.setCurrentheuristics(heus)
    heus.foldLeft(set_devinfosysinfo(sysinfo))((devinfo, heu) => orl(() => heu._2(devinfo), () => devinfo))
  }

  /* ------------------------------ files and directories ------------------------------ */

  /**
   * The directory of the unit and why it is there: units of the project are in the specs or
   * modules directory of the project, library units in that directory of their library project.
   */
  def unitdir_why(unit_name: Unitname): (Directory, String) = {
    val optunit = devinfodvg.devunits.find(_.unitname == unit_name)
    optunit match {
      case Some(du) if du.libp =>
        val project = devinfoprojects.find(_.name == du.libname)
        project match {
          case Some(pro) =>
            (Directory(Directory.concdir(pro.path, unit_name.localunitdir.truename)),
              lformat("for the library ~A of project ~A", unit_name.name, pro.name))
          case None =>
            (Directory(Directory.concdir(lformat("?/~A", du.libname), unit_name.localunitdir.truename)),
              lformat("for the library ~A", unit_name.name))
        }
      case _ => (unit_name.localunitdir, "")
    }
  }

  def unitdir(unit_name: Unitname): Directory = unitdir_why(unit_name)._1

  /** The lemma directory of the unit (theorem base and proofs). */
  def unitlemmadir(unit_name: Unitname): Directory = unitdir(unit_name).lemmadir_dir

  /** The file of the unit that the user edits: a module's module file, a specification's specification file. */
  def unitfile(unit_name: Unitname): String =
    Directory.concdir(unitdir(unit_name).truename,
      if (unit_name.modulenamep) GlobalFileDirNames.module_file_name else GlobalFileDirNames.specification_file_name)

  /** Loads the specification of the unit from its specification file. */
  def load_specification_til_ok(spec_name: String, dir: Directory, replayp: Boolean): Spec =
    LoadFct.load_specification_til_ok(spec_name, dir, replayp, this)

  /**
   * The module in the module file of the directory: its instantiated specification, read
   * against the specifications of the project, and its theorems from the sequents file. With
   * replayp (no user to ask) errors are passed on, otherwise the user may try again.
   */
  def load_module_til_ok(mod_name: String, dir: Directory, replayp: Boolean): Module = {
    val filename = Directory.concdir(dir.truename, GlobalFileDirNames.module_file_name)
    def load: Module = {
      val text = LoadFct.read_text(filename)
      val (_, toSpecfun) = kiv.parser.Parse.parse_prespec(text, devinfodvg.getokdevspecs)
      toSpecfun(mod_name) match {
        case modspec: InstantiatedSpec5 =>
          val csig = modspec.specsignature.toCurrentsigWithKeep
          val thms = LoadFct.load_theorems_from_sequents_til_ok(None, csig, Modulename(mod_name), dir,
            Options.default_options, devinfodvg, Nil, Nil, Nil)
          Module(modspec, thms)
        case _ => throw Fileerror(List(filename, "The module is not an instantiated specification."))
      }
    }
    if (replayp) load else LoadFct.til_ok("module " + mod_name, filename)(load)
  }

  /* ------------------------------ configuration ------------------------------ */

  def ignore_all_errorsp: Boolean =
    ConfigFct.get_config_opts(devinfoconfigs).contains("Config: Ignore all errors")

  /** Units of libraries may be changed only with the config entry that allows it. */
  def no_work_on_libraryp: Boolean =
    !ConfigFct.get_config_opts(devinfoconfigs).contains("Config: Work on libraries")

  /** Takes the options from the configuration of the project and of the current unit. */
  def configs_adjust_sysinfo: Devinfo =
    if (!devinfocurrentunitp) this
    else {
      val sysinfo = devinfosysinfo
      val configs = ConfigFct.config_union(sysinfo.sysdatas.dataconfigs, devinfoconfigs)
      val options = ConfigFct.options_from_configs(configs)
      kiv.printer.Prettyprint.set_onelineperformulainsequents(options.prettyprintformulasononelinep)
      set_devinfosysinfo(sysinfo.setSysoptions(options))
    }

  /* ------------------------------ switching units ------------------------------ */

  /** Stores the global signature (which may have grown) in the current unit. */
  def update_cursig_devinfo: Devinfo =
    if (!devinfocurrentunitp) this
    else put_unitinfo(get_unitinfo.copy(unitinfocursig = GlobalSig.readcurrentsig()))

  /**
   * After switching to a unit: when the theorem bases of its specifications were changed in the
   * meantime, its simplifier rules and rewrite tables are computed again.
   */
  def update_simprules_switch_unit: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val datas = sysinfo.sysdatas
    if (datas.datasincompletep) this
    else {
      val uname = unit_info.unitinfoname
      val specname = if (uname.specnamep) uname.name else devinfodvg.impspecname(uname.name)
      devinfobases.find(_._1 == specname) match {
        case None => this
        case Some((_, _, allbases)) =>
          val newbases = datas.speclemmabases.map(sb => allbases.find(_.speclbname == sb.speclbname).getOrElse(sb))
          if (newbases == datas.speclemmabases) this
          else {
            DialogFct.write_status("Update of simplifier rules ...")
            val sysinfo1 = sysinfo.setSysdatas(datas.copy(speclemmabases = newbases))
            val sysinfo2 = sysinfo1.adjust_sysinfo_simpstuff(unit_info.unitinfobase, devinfodvg)
              .compute_context_rewrite_sysinfo(unit_info.unitinfobase, unit_info.unitinforecdefs)
            put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2))
          }
      }
    }
  }

  /**
   * Checks that the unit may be discarded: its changed proof or theorem base is saved first if
   * the user wants to.
   */
  def ok_to_discard_unit(unit_name: Unitname): Unit = {
    val changedp = orl(() => {
      val unit_info = find_unitinfo(unit_name)
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      (sysinfo.current_proofp && !sysinfo.proofunchangedp) || base.base_needs_savep
    }, () => false)
    if (changedp &&
      Basicfuns.print_confirm(lformat("The theorem base or proof of ~A was changed. Save it?", unit_name.pp_unitname)))
      devinput_save_lemmas_unit_arg(unit_name)
    ()
  }

  /**
   * The unit may be discarded (uninstalled): it is a unit of the project (no library), it is not
   * in proved or locked state and no subproof of it runs.
   */
  def can_discard_unit(unit_name: Unitname): Boolean =
    devinfodvg.devunits.find(_.unitname == unit_name) match {
      case Some(du) =>
        !du.libp && !du.unitstatus.unitprovedp && !du.unitstatus.unitlockedp &&
          !devinfounits.exists(ui => ui.unitinfoname == unit_name && ui.unitinfobackup.nonEmpty)
      case None => false
    }

  /** Discards the loaded units (unlocking their theorem bases). */
  def devinput_discard_units_arg(unit_names: List[Unitname]): Devinfo = {
    for (name <- unit_names) orl(() => {
      val unit_info = find_unitinfo(name)
      kiv.lemmabase.Basicfuns.unlockdir(unit_info.unitinfobase.lemmadir)
    }, () => ())
    val devinfo = remove_unitinfos(unit_names)
    devinfo.dlg_send_open_units
    devinfo
  }

  def devinput_discard_all_units: Devinfo = devinput_discard_all_units_arg

  /**
   * Discards all loaded units; a changed proof or theorem base of each is saved first if the user
   * wants to (ok_to_discard_unit), the theorem base of the current unit goes into the loaded bases
   * of the specifications (as when switching away from it), and the window shows the project again.
   */
  def devinput_discard_all_units_arg: Devinfo = {
    devinfounits.foreach(ui => ok_to_discard_unit(ui.unitinfoname))
    val devinfo = update_specbases_devinfo.devinput_discard_units_arg(devinfounits.map(_.unitinfoname)).copy(devinfocurrentunit = None)
    devinfo.correct_window
    devinfo
  }

  /* ------------------------------ messages ------------------------------ */

  /** Writes the status line for the current state. */
  def restore_message: Unit =
    if (devinfocurrentunitp) orl(() => devinfosysinfo.restore_line, () => ())
    else DialogFct.write_status(lformat("Project ~A", projectname))

  /** Saves the development graph when it was changed. */
  def save_devgraph_if_necessary(): Devinfo =
    if (devinfodvg.devmodified) copy(devinfodvg = devinfodvg.save_devgraph_til_ok)
    else this
}

object Devinfo {
  /** A state for an empty project with this name. */
  def default_devinfo(projectname: String): Devinfo =
    initial_devinfo(Devgraph.default_devgraph(projectname), Nil, Nil, Nil)

  /** A state for the project whose development graph is given, without loaded units. */
  def initial_devinfo(dvg: Devgraph, configs: List[(String, List[List[String]])], projects: List[Project],
                      commands: List[CosiCommand]): Devinfo =
    new Devinfo(dvg, Nil, None, Nil, configs, commands.map(c => (c, true)), commands.nonEmpty, false, true,
      projects, false, Nil, false, true)

  /**
   * Fixes the given projects without the user: for each project all its units are loaded, the
   * theorem bases brought up to date with their specifications and saved (see FixProject).
   */
  def FixProjects(projects: List[String]): Unit =
    for (project <- projects) {
      val olddir = file.pwd
      try {
        println("Fixing project " + project)
        file.cd(project)
        val devinfo = StartKIV.load_devinfo(Nil)
        devinfo.fix_project
        println("Fixed project " + project)
      } catch {
        case Failure => println("Fixing project " + project + " failed.")
        case Stoperror => println("Fixing project " + project + " stopped.")
        case Exiterror => ()
      } finally file.cd(olddir)
    }
}
