/*
 * Reloads one unit of the development graph. The reload closes every open proof, saving lemma
 * bases that need it, and then discards all units. It reloads the specification or module, marks
 * the graph modified, reopens the earlier open units that are still valid, and resumes the current
 * unit's proof if one was open. The other members collect a unit's axioms, obligations and
 * theorems, find stale csimp labels and make unused lemma names.
 */
package kiv.project

import kiv.gui.OutputFunctions
import kiv.module.GenerateConditions
import kiv.spec.LabelAssertions2
import kiv.simplifier.CsimpAssertion
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.lemmabase.{Axiomlemma, Obligationlemma, AddLemma, Lemmainfo0}
import kiv.command.Beginproofcmdparam
import kiv.fileio.GlobalFileDirNames
import kiv.util.Basicfuns

object ReloadUnit {
  /**
   * A used assertion counts as found only if some annotation has the same label, the very same
   * proc object (eq), and a cut assertion whose formula equals it. Labels of the rest are
   * returned, duplicates included.
   */
  def changed_labels(usedcsimpassertions : List[CsimpAssertion], annotations : List[LabelAssertions2]) : List[String] = {
    val notfound = usedcsimpassertions.filterNot(x => annotations.exists(a => {
      if (a.label == x.label && (a.proc eq x.proc))
        a.assertions.exists(as => as.anycutassertp && as.cutfma == x.thecsimpassertion)
      else
        false
      }))
    notfound.map(_.label)
  }
  
  /**
   * Appends 0, 1, … to the original name until it is free. With forbidden {"lem","lem0"}, "lem"
   * becomes "lem1". Each result is added to the caller's set, so later names in the list avoid it
   * too.
   */
  def new_lemmanames(names : List[String], forbidden : collection.mutable.HashSet[String]) = {
    names.map(name => {
      var name0 = name
      var i = 0
      while (forbidden.contains(name0)) {
        name0 = name + i
        i = i+1
      }
      forbidden += name0
      name0
    })

  }
}

trait ReloadUnitUnitinfo { this : Unitinfo =>
  def currentproofname : Option[String] = None
}

trait ReloadUnitDevunit{ self : Devunit =>
  /**
   * Returns (axioms, obligations, theorems). Spec names are cast to Devspec and module names to
   * Devmod, and the .get fails if that spec or module is absent.
   */
  def top_axioms_proofobls_theorems(dvg : Devgraph) : (List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0]) = {
    unitname.specnamep match {
      case true =>
        val spec_name = unitname.name
        val new_spec = this.asInstanceOf[Devspec].specspec.get
        val axioms = new_spec.get_all_axiom_linfos_spec(false)
        val (vcs, theorems, axioms_from_vcs) = GenerateConditions.generate_conditions_spec(spec_name, dvg)
        (axioms ::: axioms_from_vcs, vcs, theorems)

      // Modules give one axiom per declaration of the implementing spec, obligations from the
      // module conditions, and no theorems.
      case false =>
        val module_name = unitname.name
        val module = this.asInstanceOf[Devmod].modmodule.get
        val new_conds = module.generate_conditions_module(dvg)
        val new_decls = module.implemspec.decllist
        val declaxs = new_decls map (a_decl => AddLemma.create_new_decl_linfo(a_decl, Axiomlemma))
        val vcs = new_conds map (x => AddLemma.create_new_theo_linfo(x, Obligationlemma)); //VCS
        (declaxs, vcs, Nil)
    }
  }

  /**
   * A unit that is only created counts as not valid, just like an invalid one.
   */
  def is_valid = !this.unitstatus.unitinvalidp && !this.unitstatus.unitcreatedp
}

trait ReloadUnitDevinfo { self : Devinfo =>
  def devinput_reload_unit_full_arg(uname : Option[Unitname]) : Devinfo = {
    if (!self.devinfodvg.devgraph_unmodifiedp)
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.");
    if (!devinfocurrentunitp) Basicfuns.print_error_anyfail("No current unit to reload.");

    val oldunitinfo = get_unitinfo;
    val curunit_name = oldunitinfo.unitinfoname
    // With None, the current unit itself is reloaded.
    val unitname_to_reload = uname.getOrElse(curunit_name)
    val oldbase = oldunitinfo.unitinfobase;
    val oldsysinfo = oldunitinfo.unitinfosysinfo;
    // Read before proofs are closed so that the proof can be resumed at the end.
    val theoremname = oldsysinfo.proofname;
    val oldcursig = oldunitinfo.unitinfocursig;
    val openunits = devinfounits;
    val openunitnas = openunits.map(_.unitinfoname);

    //closing all proofs
    val devinfo1 = Basicfuns.orl({
      // If any close fails, the original window, line and buttons are restored before failing
      // again.
      openunitnas.foldLeft[Devinfo](self : Devinfo)((di : Devinfo, unitname : Unitname) => di.close_proof_if_open(unitname))
    },
     ({self.correct_window; self.devinfosysinfo.restore_line; if (devinfocurrentunitp) self.enable_strategy_buttons; Basicfuns.fail;})
    );
    //now we can safely discard all units
    val devinfo2 = devinfo1.devinput_discard_all_units;
    // On failure, the display of both devinfo1 and the original state is restored, then the call
    // fails.
    val (new_dvg) = Basicfuns.orl({
      
      //reloading the desired unit
      devinfo2.reload_unit(unitname_to_reload)

    },
                                  ({
                                    System.out.println("Reloading unit failed"); devinfo1.correct_window;
                                    devinfo1.devinfosysinfo.restore_line;
                                    self.correct_window; self.devinfosysinfo.restore_line; if (devinfocurrentunitp) self.enable_strategy_buttons; Basicfuns.fail;}));
    val devinfo3 = devinfo2.copy(new_dvg.setDevmodified(true));
    OutputFunctions.write_projectdir();
    new_dvg.update_jgraph();

    //now reopen all other units that had beed opened previously
    val devinfo4 = openunitnas.foldLeft(devinfo3)((di : Devinfo, unitname : Unitname) => {
      val dvg = di.devinfodvg
      val devu = dvg.devget_unit(unitname)
      if (unitname != curunit_name && !devu.unitstatus.unitinvalidp)
        di.devinput_work_on_unit_arg(unitname)
      else
        di
    })

    val dvg = devinfo4.devinfodvg
    val devu = dvg.devget_unit(curunit_name)
    // A current unit that became invalid is neither reopened nor has its proof resumed.
    if (devu.unitstatus.unitinvalidp)
      return devinfo4

    val devinfo5 = devinfo4.devinput_work_on_unit_arg(curunit_name);
    // The empty name means no proof was open.
    if (theoremname == GlobalFileDirNames.empty_name)
      return devinfo5;
    return devinfo5.devinput_continue_proof_arg(Beginproofcmdparam(theoremname,true,false,oldsysinfo.heuristicsoffp,None));
  }

  def close_proof_if_open(unitname : Unitname) : Devinfo = {
    val devinfo = devinput_discard_proof_unit_arg(unitname, true)
    // Discarding comes first, and lemmas are saved only when the base reports unsaved changes.
    if (devinfo.find_unitinfo(unitname).unitinfobase.base_needs_savep)
      devinfo.devinput_save_lemmas_unit_arg(unitname);
    else
      devinfo
  }

  def reload_unit(unitname : Unitname) : Devgraph = {
    val olddvg = self.devinfodvg
    val new_dvg = unitname.specnamep match {
      // Any name that is not a spec name is assumed to be a Modulename.
      case true => reload_specification(unitname.name, false)
      case false => reload_module(unitname.asInstanceOf[Modulename])
    }
    new_dvg
  }
}
