/*
 * Gathers interactive input and editing commands for the prover GUI. Dialog helpers ask for an
 * export or project directory, exception specifications, formulas, terms and generated terms, and
 * each answer is parsed and checked by a validator before it is returned. EditLemmabase reloads
 * the current unit's sequents file and checks the loaded theorems as changes to existing lemmas,
 * offering to reload when a check fails. EditDevinfo opens unit, module, pattern, sequents and
 * formula files in an external editor and then calls fail. EditTheoremList holds the flag queries
 * and the ordered checks that a list of changed lemmas must pass.
 */
package kiv.gui

import kiv.communication._

import kiv.expr._
import kiv.fileio.file.{list_directory, openEditor, file_existsp, directory_p, expand_filename, resolveKIVPath, FileOperations}
import kiv.gui.file.mkdirhier
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.project.{Devgraph, Unitname, Specname, Modulename}
import kiv.signature._
import kiv.spec.{Theorem, TheoremList}
import kiv.spec.TheoremList.toTheoremList
import kiv.util._
import kiv.util.Basicfuns.{fail, print_confirm, print_error_anyfail, print_error_fail}
import kiv.util.StringFct.{string_right_trim, substring}
import kiv.fileio._

object Edit {

  /**
   * Validator used only by read_export_directory. It trims trailing spaces and cuts a trailing
   * slash. It rejects empty names and names of existing non-directories by throwing Parsererror,
   * and returns the cleaned name paired with a warning text.
   */
  private val exportDirectoryValidator = new StringInputValidator {
    override def validate(input: String): (String, String) = {
      val dir_name = string_right_trim(" ", input)
      val real_name = if ("/" == (substring(dir_name, dir_name.length, dir_name.length)))
        substring(dir_name, 0, dir_name.length - 1)
      else dir_name
      // The emptiness test is on the trimmed input, before the slash is cut.
      if (dir_name == "")
        throw new Parsererror(List("You can't use an empty string as a directory name."))
      val existsp = file_existsp(real_name)
      if (existsp && !directory_p(real_name))
        throw new Parsererror(List("Name of an existing file can't be used as a directory name."))
      // The warning is non-empty only for an existing directory with entries; the dialog shows it
      // and the user may still accept with ok.
      val warning =
        if (existsp && !list_directory(real_name).isEmpty)
          "Warning: Directory exists and is non-empty. Click ok to use anyway."
        else ""
      (real_name, warning)
    }
  }

  /**
    * Prompts the user for a name of an empty directory for exported project files.
    * @param proposedOutputDirs proposals for possible export directories
    * @return chosen directory
    */
  def read_export_directory(proposedOutputDirs: List[Directory]): Directory = {
    // Each proposed directory's truename is paired with itself as a dialog entry.
    val dirProposals = proposedOutputDirs map (d => (d.truename, d.truename))
    // The ~A receives the expansion of "?/", so the message shows the real default project
    // directory.
    val dialogMsg = lformat(
      "Enter a directory to export the project to.~2%~\n                This should be an empty directory. It will be created if it does not exist.~2%~\n                You can use the prefix ? (e.g. ?/myProject) which expands to the default~%~\n                project directory ~A~%(The expansion of ? can be set with the environment variable KIV_PROJECTS_DIR.)",
      expand_filename("?/")
    )
    val real_name = DialogFct.select_elem(
      "Directory",
      dialogMsg,
      dirProposals,
      exportDirectoryValidator,
      true
    )
    // The string accepted by exportDirectoryValidator is wrapped as a Directory; nothing is
    // created here, unlike read_and_create_new_directory.
    Directory(real_name)
  }

  /**
   * Asks for a project directory with default_dir as the only proposal, creates it with mkdirhier
   * and returns the accepted name as a String. bad_file is only formatted with ~A, so any type
   * works; if "dir/bad_file" exists, the dialog warns that an old development graph will be
   * overwritten.
   */
  def read_and_create_new_directory[A](default_dir: Directory, bad_file: A) = {
    val def_dir = default_dir.truename

    val real_name =
      DialogFct.select_elem("Directory",
                            lformat("Enter a directory for the project.~2%~\n                                                 This should be an empty directory. It will be created if it does not exist.~2%~\n                                                 You can use the prefix ? (e.g. ?/myProject) which expands to the default~%~\n                                                 project directory ~A~%(The expansion of ? can be set with the environment variable KIV_PROJECTS_DIR.)", expand_filename("?/")),
                            List((def_dir, def_dir)),
                            new StringInputValidator {
                              // Same trimming and slash cutting as exportDirectoryValidator, but
                              // an existing file or non-empty directory is not rejected here; only
                              // the bad_file test yields a warning.
                              override def validate(input: String): (String, String) = {
                                val dir_name  = string_right_trim(" ", input)
                                val real_name =
                                  if ("/" == (substring(dir_name, dir_name.length, dir_name.length)))
                                       substring(dir_name, 0, dir_name.length - 1)
                                  else dir_name
                                if (dir_name == "")
                                  throw new Parsererror(List("You can't use an empty string as a directory name."))
                                else if (file_existsp(lformat("~A/~A", real_name, bad_file)))
                                  (real_name, lformat("It is possible that in ~A a project already exists. The old development graph will be overwritten.", real_name))
                                else (real_name, "")
                              }
                            },
                            true)
    // The directory hierarchy is created only after the dialog has accepted a name.
    mkdirhier(Directory(real_name))
    real_name
  }

  def read_exception_specifications(title: String,
                                    lbl: String,
                                    sysinfo: Systeminfo,
                                    fvars: List[Xov],
                                    csig: Currentsig) : List[ExceptionSpecification] = {
    // ExceptionSpecificationValidator parses the input against fvars and csig, so the returned
    // list is already checked.
    val validator = new ExceptionSpecificationValidator(fvars, csig)
    DialogFct.read_input_validate(title, lbl, true, validator);
  }

  /**
   * Lets the user pick or type a formula. The candidates are the theorems of the module's formulas
   * file followed by some_fmas, each shown in printed form. It returns the chosen Expr and calls
   * fail when the dialog returns no item.
   */
  def read_fma_plus_plus(title: String,
                         lbl: String,
                         some_fmas: List[Expr],
                         sysinfo: Systeminfo,
                         fvars: List[Xov],
                         csig: Currentsig,
                         assertionp: Boolean,
                         dlonly: Boolean,
                         defaultValue: Option[Expr]) = {
    /* candidates: the formulas in the fmas-file */
    /* List[(String, Expr)] */
    val filename = sysinfo.sysdatas.moduledirectory.truename + GlobalFileDirNames.fmas_file_name
    // The current signature is saved because parsing the file may change it; it is restored only
    // when loading fails.
    val the_sig  = GlobalSig.readcurrentsig
    // Any failure (missing file, parse error, or a result that is not all theorems and so falls
    // through the match) gives an empty candidate list instead of aborting the dialog.
    val fmas =
      try {
        val str = kiv.fileio.file.read_file_into_string(filename)
        Parse.parse_any(str, fvars, csig) match {
          case res:List[Theorem] if res.forall(x => x.isInstanceOf[Theorem]) =>
            res map {
              case realthm =>
                // A theorem's sequent is turned into one formula; its label is "name (from
                // formulas): " plus the printed formula.
                val phi = realthm.theoremseq.seq_to_fma(Nil)
                (realthm.theoremname + " (from formulas): " + Prettyprint.xpp(phi), phi)
            }
        }
      } catch {
        case _:Throwable =>
          GlobalSig.setcurrentsig_unchecked(the_sig)
          Nil
      }
    // assertionp selects AssertionValidator; dlonly is passed only to FormulaValidator.
    val validator = if (assertionp) new AssertionValidator(fvars, csig) else new FormulaValidator(fvars, csig, dlonly)
    // The state is Input while the dialog is open and returns to Busy after the command arrives;
    // jkiv_wait_for_command blocks, so the event must be sent before waiting.
    DialogFct.write_sysstate(Input)
    val defaultInput = defaultValue map (Prettyprint.xpp(_))

    DialogFct.theJkivDialog.jkiv_send_scala(ChoiceDialogEvent(fmas ++ (some_fmas map {case fma1 => (Prettyprint.xpp(fma1), fma1)}), lbl, title, validator, List("OK"), false, defaultInput))
    val result : OwnchoiceDialogCommand[Expr] = DialogFct.theJkivDialog.jkiv_wait_for_command[OwnchoiceDialogCommand[Expr]]
    DialogFct.write_sysstate(Busy)
    // An item is a pair whose first element is the formula; a missing item ends the command with
    // fail.
    result.item match {
      case None => fail
      case Some((fma, _)) => fma
    }
  }

  /* formulae have to be <in fvars,csig> */
  def read_fma_plus(title : String,
                    lbl : String,
                    sysinfo : Systeminfo,
                    fvars : List[Xov],
                    csig : Currentsig,
                    dlonly : Boolean,
                    assertionp: Boolean = false,
                    defaultValue: Option[Expr] = None ) =
    // Same dialog with no extra candidate formulas; assertionp and defaultValue default to false
    // and None.
    Edit.read_fma_plus_plus(title,lbl,Nil,sysinfo,fvars,csig,assertionp, dlonly, defaultValue)

  def read_term_plus(title : String,
                     lbl : String,
                     sysinfo : Systeminfo,
                     fvars : List[Xov], csig : Currentsig) : Expr = {
    // No proposals are offered; TermValidator parses the typed term against fvars and csig.
    DialogFct.select_elem(title, lbl, Nil, new TermValidator(fvars, csig), false)
  }

  def read_genterm_plus(title : String,
                     lbl : String,
                     sysinfo : Systeminfo,
                     fvars : List[Xov], csig : Currentsig,gensorts: List[Type]) : Expr = {
    // Like read_term_plus, but GenValidator also gets gensorts.
    DialogFct.select_elem(title, lbl, Nil, new GenValidator(fvars, csig, gensorts), false)
  }

}

trait EditLemmabase {
  this : Lemmabase =>

  /* ******************************************************************************
   * load_name_seq
   * ******************************************************************************/

  /* loads the theorems of the sequents file and checks them;
   * on an error the user is asked whether to load the file again.
   */
  def load_name_seq_change_plus(sysinfo: Systeminfo,
                                dvg: Devgraph,
                                devinfo: Devinfo): List[Theorem] = {
   // The theorems are read from the sequents file in the current module directory.
   val dir_name = sysinfo.sysdatas.moduledirectory
   val file_name = lformat("~A~A", dir_name.truename, GlobalFileDirNames.sequents_file_name)
   val csig = devinfo.get_unitinfo.unitinfocursig
   val res = LoadFct.load_theorems_from_sequents_til_ok(Some(this),
                                                        csig,
                                                        sysinfo.sysunitname,
                                                        sysinfo.sysdatas.moduledirectory,
                                                        sysinfo.sysoptions,
                                                        dvg,
                                                        Nil,
                                                        Nil,
                                                        Nil)
    // Any exception from the checks asks the user whether to reload; declining calls fail, and
    // accepting recurses, which reads the file again from scratch and repeats for as long as the
    // user confirms.
    try {
       res.check_and_adjust_loaded_theorems_change(sysinfo, this, dvg, devinfo)
       res
     } catch {
       case x =>
         if (!print_confirm(lformat("~A~2%Try to load the file again?",x))) fail
         load_name_seq_change_plus(sysinfo, dvg, devinfo)
     }
  }
}

trait EditDevinfo {
  this: Devinfo =>

  /**
   * Opens the unit's file in the editor and ends with fail instead of returning a value, like the
   * other edit commands here.
   */
  def edit_unit_dvg(unit_name : Unitname) = {
    openEditor(unitfile(unit_name))
    fail
  }

  def devinput_edit_unit_arg(unit_name: Unitname) = {
    openEditor(unitfile(unit_name))
    fail
  }

  
  /**
   * Offers the created specifications first, sorted, then the rest of the sorted spec names
   * computed by remove_elems. If there are none it stops with an error before any dialog opens.
   */
  def devedit_specification_ask = {
    val dvg = devinfodvg
    val ex_specs =  ListFct.sort_strings(dvg.devspecnames) 
    val goo_specs = ListFct.sort_strings(dvg.devcreatedspecs)
    val rest_specs = ListFct.remove_elems(goo_specs, ex_specs)
    val all_specs = goo_specs:::rest_specs
    if (all_specs.isEmpty)
      print_error_anyfail("No specifications found.")
    val res = OutputFunctions.print_buttonlist("Edit Specification", 
					       "Edit which specification?", all_specs)._2
    val unit_name = Specname(res)

    edit_unit_dvg(unit_name)
  }

  /**
   * Same scheme as devedit_specification_ask for modules, but an empty list stops through
   * print_error_fail.
   */
  def devedit_module_ask = {
    val dvg = devinfodvg
    val ex_mods =  ListFct.sort_strings(dvg.devmodnames) 
    val goo_mods = ListFct.sort_strings(dvg.devcreatedmods)
    val rest_mods = ListFct.remove_elems(goo_mods, ex_mods)
    val all_mods = goo_mods:::rest_mods
    if (all_mods.isEmpty)
      print_error_fail("No modules found.")
    val res = OutputFunctions.print_buttonlist("Edit Module", 
					       "Edit which module? (Remember the restriction!)", all_mods)._2
    val unit_name = Modulename(res)
    
    edit_unit_dvg(unit_name)
  }

  /**
   * Input-command alias of devedit_specification_ask.
   */
  def devinput_edit_specification_ask = {
    devedit_specification_ask
  }

  /**
   * Input-command alias of devedit_module_ask.
   */
  def devinput_edit_module_ask = {
    devedit_module_ask
  }

  /**
   * The module file path is the module directory's truename joined directly with the file name.
   */
  def devinput_edit_module = { 
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val file = lformat("~A~A", sysinfo.sysdatas.moduledirectory.truename, GlobalFileDirNames.module_file_name)
    openEditor(file)
    fail
  }

  /**
   * Edits the file of the unit that get_unitinfo currently returns.
   */
  def devinput_edit_this_unit = { 
    val unit_info = get_unitinfo
    val unit_name = unit_info.unitinfoname
    openEditor(unitfile(unit_name))
    fail
  }

  /**
   * Opens the patterns file of the current module directory.
   */
  def devinput_edit_patterns = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val file = lformat("~A~A", sysinfo.sysdatas.moduledirectory.truename, GlobalFileDirNames.patterns_file_name)
    openEditor(file)
    fail
  }

  /**
   * None edits the current unit's sequents file. For a named unit, the spec or module is looked up
   * in the development graph. A non-library unit's file lies under the default spec or module
   * directory; a library unit's file lies under the path of the project whose name equals its
   * libname. A missing unit or library throws Usererror before any editor opens.
   */
  def devinput_edit_sequents_arg(unitname: Option[Unitname]) = {
    unitname match {
      case None => devinput_edit_sequents
      case Some(unit_name) =>
        val dvg = devinfodvg
        if (unit_name.specnamep) {
          val spname = unit_name.name
          val optdevspec = dvg.devspeclist.find(x => x.specname equals spname)
          if (optdevspec.isEmpty)
            throw Usererror(List("Could not find the specification \"" + spname + "\""))
          val dev_spec = optdevspec.get
          val file = if (!dev_spec.libp)
                       resolveKIVPath(GlobalFileDirNames.default_specs_directory) / spname / GlobalFileDirNames.sequents_file_name
                     else {
                       val project = devinfoprojects.find(x => x.name.equals(dev_spec.libname))
                       if (project.isEmpty)
                         throw Usererror(List("Could not find the library \"" + dev_spec.libname + "\""))
                       resolveKIVPath(project.get.path) / GlobalFileDirNames.default_specs_directory / spname / GlobalFileDirNames.sequents_file_name
                     }
          openEditor(file.toString)
        } else {
          val modname = unit_name.name
          val optdevmod = dvg.devmodlist.find(x => x.modname equals modname)
          if (optdevmod.isEmpty)
            throw Usererror(List("Could not find the module \"" + modname + "\""))
          val dev_mod = optdevmod.get
          val file = if (!dev_mod.libp)
                       resolveKIVPath(GlobalFileDirNames.default_module_directory) / modname / GlobalFileDirNames.sequents_file_name
                     else {
                       val project = devinfoprojects.find(x => x.name.equals(dev_mod.libname))
                       if (project.isEmpty)
                         throw Usererror(List("Could not find the library \"" + dev_mod.libname + "\""))
                       resolveKIVPath(project.get.path) / GlobalFileDirNames.default_module_directory / modname / GlobalFileDirNames.sequents_file_name
                     }
          openEditor(file.toString)
        }
    }
    // Reached after either branch, so a successful open also ends with fail.
    fail
  }

  /**
   * Opens the sequents file of the current module directory.
   */
  def devinput_edit_sequents = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val file = lformat("~A~A", sysinfo.sysdatas.moduledirectory.truename, GlobalFileDirNames.sequents_file_name)
    openEditor(file)
    fail
  }

  /**
   * Opens the formulas file, the same file read_fma_plus_plus takes its candidates from.
   */
  def devinput_edit_fmas = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val file = lformat("~A~A", sysinfo.sysdatas.moduledirectory.truename, GlobalFileDirNames.fmas_file_name)
    openEditor(file)
    fail
  }
  
}

trait EditTheoremList {
  this : TheoremList =>

  /** The entries with flags their sequent cannot be used for: "name: flags". */
  def find_bad_used_fors: List[String] =
    // The second part of partition_usedfors holds the bad flags. Each theorem with any gives one
    // line, e.g. "lem: f1, f2".
    theoremlist.flatMap(thm => {val (_, badflags, _) = thm.partition_usedfors
                                if (badflags.isEmpty) Nil else List(lformat("~A: ~{~A~^, ~}", thm.theoremname, badflags))})

  /** The entries with flags that are not known: "name: flags". */
  def find_unknown_used_fors: List[String] =
    // Same as find_bad_used_fors, using the third part (unknown flags).
    theoremlist.flatMap(thm => {val (_, _, unknownflags) = thm.partition_usedfors
                                if (unknownflags.isEmpty) Nil else List(lformat("~A: ~{~A~^, ~}", thm.theoremname, unknownflags))})

  /* ******************************************************************************
   * check
   * ******************************************************************************/
  def check_and_adjust_loaded_theorems_change(sysinfo: Systeminfo, base : Lemmabase, dvg : Devgraph, devinfo: Devinfo) = {
     // Checks in a fixed order and throws Typeerror at the first failure; the theorems themselves
     // are not modified. An empty list fails first.
     val name_seq_com: List[Theorem] = theoremlist
     if (name_seq_com.isEmpty)
       throw Typeerror(List("You should change at least one lemma."))
     val the_names = name_seq_com.map(_.theoremname)
     val the_seqs  = name_seq_com.map(_.theoremseq)
     val the_linfos : List[Lemmainfo0] = 
       // Names with no stored lemma are dropped here, so a shorter the_linfos means some names do
       // not exist.
       Primitive.mapremove(the_name => base.thelemmas.get_lemma(the_name), the_names)

     if (the_names.contains(""))
       throw Typeerror(List(lformat("You can't change an unnamed lemma.")))
     if (the_linfos.length != the_names.length)  
       throw Typeerror(List(lformat("The following lemmas do not exist: ~{~A~^, ~}", Primitive.detdifference(the_names, the_linfos.map(_.lemmaname)))))

     // A change is allowed if the lemma is neither an axiom nor a proof obligation, or if its
     // sequent stays the same; the others are collected as bad.
     val badlis = name_seq_com.filterNot(q => { val linfo = base.thelemmas.get_lemma(q.theoremname)
                                            (!linfo.is_axiom && !linfo.mustbeprovedp) || (q.theoremseq == linfo.thelemma)
                                          })

     if (!badlis.isEmpty)
       throw Typeerror(List(lformat("The following lemmas are either axioms ~%~\n                                   or proof obligations and cannot be modified: ~{~A~^, ~}", badlis.map(_.theoremname))))
     	  
     // Each sequent is checked only after the names and permissions have passed.
     name_seq_com.foreach(_.theoremseq.check_seq)
     	  
     // A theorem conflicts when its sequent is already stored under a different name. Changing
     // lemma "a" to a sequent stored as "b" reports that sequent "as b".
     val ex_lems = name_seq_com.filterNot(
       q => { val optlinfo = base.thelemmas.find_lemma_no_copy(q.theoremseq)
              optlinfo.isEmpty || (optlinfo.get.lemmaname == q.theoremname) })

     if (!ex_lems.isEmpty)
       throw Typeerror(List(lformat("The following theorems already exist:~2%~{~A~%~}", 
                                    ex_lems.map(x => xformat("~A as ~A", x.theoremseq,
                                                             base.thelemmas.find_lemma_no_copy(x.theoremseq).get.lemmaname)))))

     val badflags = find_bad_used_fors
     // Unknown flags are ignored when the acceptunknownfeaturesp option is set; bad flags are
     // always checked, and they are checked first.
     val unflags = if (sysinfo.sysoptions.acceptunknownfeaturesp) Nil
                   else find_unknown_used_fors
     if (badflags != Nil)
       throw Typeerror(List(xformat("The following entries can't be used according to their flags:~{~%~A~}",badflags)))
     if (unflags != Nil)
       throw Typeerror(List(xformat("The following entries have unknown flags:~{~%~A~}",unflags)))
   }
}
