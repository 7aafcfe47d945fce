/*
 * Decides whether a development unit, either a module or a specification, may enter the proved or
 * the locked state, and then makes that change in the development graph. The two entry points
 * choose the mode and a printcmd that either throws a Usererror or warns, and the module or
 * specification variant checks the unit's status before both funnel into
 * enter_proved_state_work_both_dev. That method checks the theorem base against the development
 * graph, loads all proof infos and folds eps_work_check_one_lemma over every lemma. Each lemma's
 * used goals are resolved by eps_work_find_info into (spec base name, lemma names) pairs. The
 * pairs not from library specs are saved and written as locks before the graph is marked locked or
 * proved.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.util._
import kiv.gui._
import kiv.gui.IOFunctions._
import kiv.signature.Currentsig
import kiv.spec.{Gen,LabelAssertions2}
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList.toLemmainfoList

import scala.collection.mutable.HashMap
import kiv.fileio.Directory
import kiv.gui.file.ProvedStateInfoForSpec
import kiv.module.GenerateConditions
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ListFct._

/**
 * Holds the lookup that turns goals used in a proof into lock entries naming the specification
 * lemma bases they come from.
 */
object Devproved
{

  /**
   * Resolves each used goal through spec_lems, which maps annotation-free goals to (spec base,
   * instance base, lemma name), and returns one (spec base, List(lemma name)) entry per goal
   * found. If any goal has no entry, it reports them all through printcmd and fails instead of
   * returning a partial list. lock_onlyp does not change the result here.
   */
  def eps_work_find_info(used_lem_goals : List[Lemmagoal], lock_onlyp : Boolean, unit_name : Unitname, printcmd : String => Unit,
                         spec_lems : HashMap[Lemmagoal, (String, String, String)], lemmaname_for_error : String) : List[ProvedStateInfoForSpec] =
   {
    // PartitionMap splits the goals by the Option from the lookup: the built pairs go to
    // psifs_list, and the goals without a map entry go to notfound_usedgoals.
    val (psifs_list, notfound_usedgoals) = PartitionMap((lgoal : Lemmagoal) =>
      {
       val r = spec_lems.get(lgoal)
       // The instance base name (y._2) is dropped, so a goal mapped to ("S", "I", "lem") yields
       // ("S", List("lem")).
       r.map(y => (y._1, List(y._3)))
      }
     , used_lem_goals)
    // Every used goal was found, so the list has exactly one entry per goal, in input order, and
    // may repeat a spec base.
    if (notfound_usedgoals.isEmpty) psifs_list
    else
    {
     // Prefixes each unresolved goal with a label for its kind so the message names what sort of
     // lemma is missing; kinds not matched here still print under a generic label.
     val type_goali = notfound_usedgoals.map(gl => gl match
                        {case Seqgoal(_) => "theorem: " + xpp(gl);
                         case Declarationgoal(_, _) => "procedure declaration:\n" + xpp(gl);
                         case Noethgoal(_) => "well-founded predicate: " + xpp(gl);
                         case Gengoal(_) => "induction principle: " + xpp(gl);
                         case _ => "unknown goaltype: " + xpp(gl)})
     printcmd(xformat("The proof for theorem ~A in the unit ~A~%~\n                        uses unknown lemmas. The lemmas are:~%~{~A~%~}",
                      lemmaname_for_error, unit_name.pp_unitname, type_goali))
     // Reached only if printcmd returns normally, so even in warning mode no incomplete lock list
     // comes back from here.
     fail
    }
   }

}

/**
 * Mixed into Lemmainfo0, so lemmaname, the validity flags and lemmaproofinfo below are those of
 * the single lemma being checked.
 */
trait DevprovedLemmainfo
{self : Lemmainfo0 =>

  /**
   * Checks one lemma for the proved state and returns locks extended with the spec lemmas its
   * proof uses. Lemmas without a stored proof info add nothing. The generated-by and assertion
   * checks run in both modes, but the validity and proof checks run only when lock_onlyp is false.
   */
  def eps_work_check_one_lemma(lock_onlyp : Boolean, unit_name : Unitname, printcmd : String => Unit, spec_gens : List[Gen],
          spec_assertions : List[LabelAssertions2], annotationfree_speclem_goalmap : HashMap[Lemmagoal, (String, String, String)],
                               locks : List[ProvedStateInfoForSpec]) : List[ProvedStateInfoForSpec] =
   {
    // In lock-only mode an invalid or unproved lemma does not block locking, so both messages are
    // skipped. Axioms pass without a proof.
    if (!lock_onlyp)
      if (!strongvalidp) printcmd(lformat("Lemma ~A in the unit ~A is invalid.~%~\n                                       The unit cannot be set in the proved state.",
                                          lemmaname, unit_name.pp_unitname))
      else if (!provedp && !is_axiom) printcmd(lformat("Lemma ~A in the unit ~A is not proved.~%~\n                               The unit cannot be set in the proved state.",
                               lemmaname, unit_name.pp_unitname))
    // Without stored proof info there is nothing to compare or resolve, so the accumulated locks
    // pass through unchanged.
    if (!infosstoredp) locks
    else
     {
      val pinfo = lemmaproofinfo
      val used_gens = pinfo.generatedbys_of_proofinfo
      val used_assertions = pinfo.assertions_of_proofinfo

      // Generated-by clauses that the proof relied on but that the current specification no longer
      // contains.
      val gendiff = detdifference(used_gens, spec_gens)
      // A used assertion counts as still present only if some spec entry has the same proc object
      // (reference equality), the same label, and a cut assertion whose cutfma equals the
      // assertion's thecsimpassertion. Every other used assertion is reported.
      val assertiondiff = used_assertions.filterNot(x =>
        spec_assertions.exists(y =>
         (y.proc eq x.proc) && x.label == y.label &&
         y.assertions.exists(z => z.anycutassertp && z.cutfma == x.thecsimpassertion)))
      if (gendiff.nonEmpty)
        printcmd(lformat("The following generated-by clauses used in the proof of ~A~%~\n                                      in the unit ~A no longer exist:~%~{~A~^,~% ~}~2%~\n                                      The unit cannot be set in the proved state.",
                         lemmaname, unit_name.pp_unitname, gendiff))
      if (assertiondiff.nonEmpty)
        printcmd(lformat("The following assertions are used in the proof of ~A~%~\n                                      in the unit ~A no longer exist:~%~{~A~^,~% ~}~2%~\n                                      The unit cannot be set in the proved state.",
                         lemmaname, unit_name.pp_unitname, assertiondiff))

      val used_goals = pinfo.used_properties_proofinfo_flat

      // Labels and assertions are stripped so these goals match the keys of
      // annotationfree_speclem_goalmap, which were stripped the same way.
      val annotationfree_used_goals = used_goals.map(_.removeLabelsAndAssertions)
      val used_lem_infos = Devproved.eps_work_find_info(annotationfree_used_goals, lock_onlyp, unit_name, printcmd,
                                                        annotationfree_speclem_goalmap, lemmaname)
      // Merges this lemma's entries into the locks collected from earlier lemmas with
      // union_assoclists, so the fold in eps_work_check_all_lemmas grows one combined association
      // list.
      val new_locks = union_assoclists(used_lem_infos, locks)
      new_locks
    }//end if !infostored.. else
   }
}

/**
 * Mixed into Lemmabase; thelemmas and the proof-info loading below act on this theorem base.
 */
trait DevprovedLemmabase
{self : Lemmabase =>

  /**
   * Reports unproved lemmas and cyclic proof dependencies, loads all proof infos, indexes every
   * lemma of the given spec bases by its annotation-free goal, and then folds
   * eps_work_check_one_lemma over the loaded lemmas, starting from an empty lock list.
   * project_name and csig beyond loading are not used otherwise.
   */
  def eps_work_check_all_lemmas(lock_onlyp : Boolean, unit_name : Unitname, project_name : String, printcmd : String => Unit,
      spec_gens : List[Gen], spec_assertions : List[LabelAssertions2], spec_bases : List[Speclemmabase],
      csig : Currentsig) : List[ProvedStateInfoForSpec] =
   {
    val linfos = thelemmas
    val bad_lems=linfos.unproved_lemmas
    // Skipped in lock-only mode, while the cycle report below is printed in both modes.
    if (!lock_onlyp && !bad_lems.isEmpty)
        printcmd(lformat("The following theorems are either invalid or unproved in ~A:~\n                                    ~2%~A~2%You can't enter proved state.",
                           unit_name.pp_unitname , format_names(0,bad_lems)))
    val cyc=orl(Some(has_cycle_base),None)
    if (cyc.isDefined)
    printcmd(lformat("The theorem base contains the following cyclical ~\n                                      proof dependencies in ~A: ~A~2%You can't enter proved state.",
                         unit_name.pp_unitname, cyc.get))

    // A Signatureerror while loading proof infos is turned into a warning through
    // print_warning_anyfail rather than through printcmd.
    val x_base = try
                 {load_all_proofinfos_add(Some(csig))}
                 catch
                 {case x : Signatureerror =>
                               print_warning_anyfail(lformat("The proofs of unit ~A contain conflicting signature ~\n                                                symbols:~%~A~2%Work on the unit and check the proofs!",
                                                          unit_name.pp_unitname, x))}

    // annotation-free goal of each spec lemma -> (spec base, instance base, lemma name); first entry wins
    val speclem_goalmap = new HashMap[Lemmagoal, (String, String, String)]
    spec_bases.foreach(spb => spb.speclbbases.foreach(ilb => ilb.instlbbase.thelemmas.foreach(linfo =>
    {
     // Only the first lemma found for a goal is kept, so with duplicate goals the order of
     // spec_bases and their instance bases decides which name ends up in the locks.
     val lgoal=linfo.lemmagoal.removeLabelsAndAssertions
     if (!speclem_goalmap.isDefinedAt(lgoal))
                              speclem_goalmap += (lgoal -> (spb.speclbname, ilb.instlbname, linfo.lemmaname))
    }
                                                                 )))

    // The fold runs over x_base, the base with proof infos loaded, not over thelemmas of this
    // base, so each lemma sees its lemmaproofinfo.
    x_base.thelemmas.foldLeft[List[ProvedStateInfoForSpec]](Nil)((old_locks, a_lemma) =>
                a_lemma.eps_work_check_one_lemma(lock_onlyp, unit_name, printcmd,
                                                          spec_gens, spec_assertions, speclem_goalmap, old_locks))
   }

  /**
   * For a module, compares the base's proof obligations with freshly generated module conditions,
   * then checks that every axiom is a declaration goal, then compares those declarations with the
   * implementation's procedure declarations, and finally with the module's uniforms. Only the
   * first mismatch in that chain is reported, through printcmd.
   */
  def check_vcs_consistent_with_dvg[A](printcmd: String => Unit, mod_name: String, namestr: A, dvg: Devgraph) =
  {
    val dev_mod=dvg.devget_mod(mod_name)
    val dvg_module=dev_mod.modmodule.get
    // The expected proof obligations come from regenerating the module's conditions from the
    // current development graph, not from what is stored in the base.
    val dvg_conds=dvg_module.generate_conditions_module(dvg)
    val dvg_decls0=dvg_module.implemspec.decllist
    val dvg_decls1= dev_mod.moduniforms
    val dvg_decls=dvg_decls0.map(_.declprocdecl)
    val bas_axs=thelemmas.filter(_.is_axiom)
    val bas_gos=bas_axs.map(_.lemmagoal)
    // Each generated theorem's sequent is wrapped as a Seqgoal so it can be compared directly with
    // the lemmagoals of the base.
    val dvg_cgoals = dvg_conds.map(theo => Seqgoal((theo.theoremseq)))
    val bas_conds=thelemmas.filter(_.mustbeprovedp)
    val bas_cgoals=bas_conds.map(_.lemmagoal)
    // The two lists of differences are computed only to build the message, and an empty difference
    // contributes an empty string.
    if (!set_equal(bas_cgoals, dvg_cgoals))
    {
     val xdvg_conds = dvg_conds.filterNot(x => bas_cgoals.contains(Seqgoal((x.theoremseq))))
     val xbas_conds = bas_conds.filterNot(x => dvg_cgoals.contains(x.lemmagoal))
     printcmd(lformat("Unexpected inconsistency between the current proof ~\n                          obligations (PO's) for ~%module ~A and those stored ~\n                          in its theorem base.~%~\n                          Can not enter proved state. Reload the module~2%~A~A",
                        namestr,
                         (if (xdvg_conds.isEmpty) ""
                         else lformat("Theorem base contains ~A PO's with names ~A which are ~\n                                       not suitable for the current module.~2%",
                                    xdvg_conds.length, xdvg_conds.map(_.theoremname))),
                         (if (xbas_conds.isEmpty) ""
                         else lformat("Module requires ~A PO's with names ~A ~\n                                                 which are not in the theorem base.",
                                     xbas_conds.length, xbas_conds.map(_.lemmaname)))))
    }
    else if (!bas_gos.forall(_.declgoalp))
          // mapremove drops the axioms whose goal is a declaration (their mapping fails) and keeps
          // the names of the rest, so only the offending axioms are listed.
          printcmd(lformat("Unexpected inconsistency found in ~A:~%~\n                               Contains axioms named ~A which are no declarations~%~\n                               Cannot enter proved state. Reload the module!~2%",
                             namestr, mapremove((x: Lemmainfo0) => if (x.lemmagoal.declgoalp)fail else x.lemmaname, bas_axs)))
    else
    {
      // Safe to take goaldecl here because the branch above has established that every axiom goal
      // is a declaration goal.
      val bas_decls=bas_gos.map(_.goaldecl)
      // For example, if the base has declarations for procedures p and q but the implementation
      // declares only p, the set comparison fails and q is listed in one of the two differences.
      if (!set_equal(bas_decls,dvg_decls))
      {
        val xdvg_decls=detdifference(dvg_decls, bas_decls)
        val xbas_decls=detdifference(bas_decls, dvg_decls)
        printcmd(lformat("Unexpected inconsistency between the implementation ~\n                              of ~%module ~A in the development graph and the one stored ~\n                              in its theorem base.~%~\n                              Can not enter proved state. Reload the module~2%~A~A",
                          namestr,
                           (if (xdvg_decls.isEmpty) ""
                            else lformat("Theorem base contains ~A declarations for procedures ~A which are ~\n                                not suitable for the current module.~2%",
                                         xdvg_decls.length, xdvg_decls.map(_.proc))),
                           (if (xbas_decls.isEmpty) ""
                           else lformat("Module requires ~A declarations for procedures ~A ~\n                                        which are not in the theorem base.",
                                        xbas_decls.length, xbas_decls.map(_.proc)))))
      }
      else if (!set_equal(dvg_decls1,dvg_decls))
             // Reached only when the base agrees with the implementation, so this compares the
             // graph's stored uniforms with the implementation declarations themselves.
             printcmd(lformat("Internal inconsistency between declarations ~\n                                         stored in the development graph~%~\n                                         and the ones create by Generate-conditions."))
    }
  }

  /**
   * For a specification, compares the base's axioms and proof obligations with those expected from
   * the development graph and regenerated conditions, and prints one message listing axioms and
   * obligations missing on either side and any duplicates in the base.
   */
  def check_axioms_consistent_with_dvg(printcmd: String => Unit, spec_name: String, namestr: String, dvg: Devgraph) =
  {
    val base_axs=thelemmas.filter(_.is_axiom)
    val base_axgoals=base_axs.map(_.lemmagoal)
    // Axiom infos from the graph are split by mustbeprovedp: those that must be proved count as
    // expected proof obligations, and the rest count as axioms.
    val dvg_axs0=dvg.get_spec_dvg(spec_name).get_all_axiom_linfos_spec(true)
    val ax_vcs=dvg_axs0.filter(_.mustbeprovedp)
    val dvg_axs1=dvg_axs0.filterNot(_.mustbeprovedp)
    val base_vcs=thelemmas.filter(_.mustbeprovedp)
    val base_vcgoals=base_vcs.map(_.lemmagoal)
    // The middle result of generate_conditions_spec is not used, and the third supplies axioms
    // that join the expected axiom list.
    val (exp_vcs0, dont_care_about_thms, axs_from_vcs) =
      GenerateConditions.generate_conditions_spec(spec_name, dvg)
    // For example, two generated conditions plus one must-be-proved axiom from the graph give
    // three expected obligation goals.
    val exp_vcs=exp_vcs0:::ax_vcs
    val dvg_axs=axs_from_vcs:::dvg_axs1
    val dvg_axgoals=dvg_axs.map(_.lemmagoal)
    val exp_vcgoals=exp_vcs.map(_.lemmagoal)
     // The added length checks fail the test whenever the counts differ, even if set_equal holds,
     // so a base with a repeated axiom or obligation goal is still reported.
     if (!set_equal(base_axgoals, dvg_axgoals)|| base_axgoals.length != dvg_axgoals.length ||
         !set_equal(base_vcgoals, exp_vcgoals)|| base_vcgoals.length != exp_vcgoals.length )
     {
      val not_in_base_axs=base_axs.filterNot(x => dvg_axgoals.contains(x.lemmagoal))
      val not_in_dvg_axs=dvg_axs.filterNot(x => base_axgoals.contains(x.lemmagoal))
      // Each duplicated goal is expanded to all base entries carrying it, so the message names
      // every lemma that shares the goal.
      val dup_axgoals=get_duplicates(base_axgoals)
      val dup_axs=FlatMap((phi: Lemmagoal) => base_axs.filter(phi == _.lemmagoal), dup_axgoals)
      val not_in_base_vcs=base_vcs.filterNot(x => exp_vcgoals.contains(x.lemmagoal))
      val not_in_exp_vcs=exp_vcs.filterNot(x => base_vcgoals.contains(x.lemmagoal))
      val dup_vcgoals=get_duplicates(base_vcgoals)
      val dup_vcs=FlatMap((phi: Lemmagoal) => base_vcs.filter(phi == _.lemmagoal), dup_vcgoals)
      printcmd(lformat("Unexpected inconsistency between specification ~A and ~\n                     its theorem base. ~%Can not enter proved state. ~\n                     Reload the specification~2%~A~A~A~A~A~A",
                 namestr,
                  (if (not_in_base_axs.isEmpty) ""
                   else lformat("Theorem base contains ~A axioms with names ~A which are ~\n                                  not in the specification.~2%",
                                  not_in_base_axs.length,not_in_base_axs.map(_.lemmaname))),
                  (if (not_in_dvg_axs.isEmpty) ""
                   else lformat("Specification contains ~A axioms with names ~A ~\n                                  which are not in the theorem base.",
                                  not_in_dvg_axs.length, not_in_dvg_axs.map(_.lemmaname))),
                  (if (dup_axs.isEmpty) ""
                   else lformat("The theorem base contains the following ~\n                                  duplicate axioms:~%~A",
                                dup_axs.map(_.lemmaname))),
                  (if (not_in_base_vcs.isEmpty) ""
                   else lformat("Theorem base contains ~A unnecessary proof ~\n                                   obligations with names ~A.~2%",
                                  not_in_base_vcs.length, not_in_base_vcs.map(_.lemmaname))),
                  (if (not_in_exp_vcs.isEmpty) ""
                   else lformat("There are ~A proof obligations with goals ~A ~\n                                   which are not in the theorem base ~\n                                   (and therefore not proved).",
                                  not_in_exp_vcs.length,not_in_exp_vcs.map(_.lemmagoal))),
                  (if (dup_vcs.isEmpty) ""
                   else lformat("The theorem base contains the following ~\n                                  duplicate proof obligations:~%~A",
                                dup_vcs.map(_.lemmaname)))))
    }
  }

}

/**
 * Mixed into Devinfo; the development graph and unitdir come from this state.
 */
trait DevprovedDevinfo
{self : Devinfo =>
  /**
   * Common path for modules and specifications: it reports lemmas using unknown lemmas, unproved
   * lemmas (not in lock-only mode) and inconsistencies with the graph, then loads proof infos,
   * collects locks, saves them and returns the graph with the unit marked locked or proved. When
   * printcmd throws, the first problem stops the method before anything is saved.
   */
  def enter_proved_state_work_both_dev(lock_onlyp : Boolean, unit_name : Unitname, dir : Directory, project_name : String,
                                   printcmd : String => Unit, spec_bases : List[Speclemmabase], inbase : Lemmabase, csig : Currentsig) : Devgraph =
  {
    val dvg = this.asInstanceOf[Devinfo].devinfodvg

    val namestr=unit_name.pp_unitname
    val the_name=unit_name.name

    // get_bad_used_lemmas yields pairs, and only their second components, the message strings, are
    // printed.
    val bad_strs = snds(inbase.thelemmas.flatMap(linfo => inbase.get_bad_used_lemmas(linfo)))
    if (bad_strs.nonEmpty)
      printcmd(lformat("The following theorems use unknown lemmas:~2%~{~A~}~2%You can't enter proved state.",
                              bad_strs))
    val bad_lems = inbase.thelemmas.unproved_lemmas
    if (!lock_onlyp && !bad_lems.isEmpty)
      printcmd(lformat("The following theorems are either invalid or unproved in ~A:~\n                                    ~2%~A~2%You can't enter proved state.",
                           unit_name.pp_unitname , format_names(0,bad_lems)))
    // Module theorem bases are checked against the module's conditions and declarations, and
    // specification bases against the specification's axioms and obligations.
    if (unit_name.modulenamep)
      {inbase.check_vcs_consistent_with_dvg(printcmd, unit_name.name, namestr, dvg)}
    else
      {inbase.check_axioms_consistent_with_dvg(printcmd, unit_name.name, namestr, dvg)}
    // For a module, the generated-by clauses and annotations come from its implementation
    // specification, looked up by impspecname.
    val sp = if (unit_name.modulenamep)
             {
               val imp_name=dvg.impspecname(the_name)
               dvg.devget_spec(imp_name).specspec.get
             }
             else dvg.devget_spec(the_name).specspec.get
    val spec_gens = sp.specgens
    val spec_assertions = sp.annotations

    // Unlike the load in eps_work_check_all_lemmas, a signature conflict here goes through
    // printcmd and then fails, so the method never continues with a partly loaded base.
    val base = try
               {inbase.load_all_proofinfos_add(Some(csig))}
               catch
               {case x : Signatureerror =>
                         printcmd(lformat("The proofs of unit ~A contain conflicting signature ~\n                                          symbols:~%~A~2%Work on the unit and check the proofs!",
                                            namestr, x));
                         fail}

    // Proof infos are loaded again inside this call, on the already loaded base.
    val locks = base.eps_work_check_all_lemmas(lock_onlyp, unit_name, project_name, printcmd, spec_gens, spec_assertions, spec_bases, csig)

    val lib_specs=dvg.devlibspecs
    // Locks are association entries keyed by spec base name, and entries for library
    // specifications are neither saved nor written. For example, if lib_specs contains "nat", then
    // ("nat", List("lem")) is dropped.
    val save_locks=locks.filterNot(lo => lib_specs.contains(lo._1))
    // The proved-state info files are saved and the locks are written before the graph changes, so
    // the returned graph reflects a unit whose locks are already stored.
    file.save_provedstateinfo_til_ok(fsts(save_locks), dir)
    unit_name.eps_work_write_new_locks(project_name, save_locks, this)
    // Lock-only mode only locks the unit; otherwise it is marked proved, with the module or
    // specification variant chosen by the unit kind.
    val new_dvg = if (lock_onlyp)
                  if (unit_name.modulenamep) dvg.devmod_mklocked(the_name) else dvg.devspec_mklocked(the_name)
                  else
                  if (unit_name.modulenamep) {
                    dvg.devmod_mkproved(the_name)

                  } else {
                    dvg.devspec_mkproved(the_name)
                  }
    return new_dvg
  }

  /**
   * Reports a module that is a library, invalid, already proved, locked or not installed, then
   * continues with the common path using the unit's directory.
   */
  def enter_proved_state_work_mod_dev(lock_onlyp : Boolean, unit_name : Unitname, project_name : String,
      printcmd : String => Unit, spec_bases : List[Speclemmabase], base : Lemmabase, csig : Currentsig) : Devgraph =
  {
    val dvg = this.asInstanceOf[Devinfo].devinfodvg
    val namestr=unit_name.pp_unitname
    val mod_name=unit_name.name
    val dev_mod=dvg.devget_mod(mod_name)
    // These status checks run in both modes, including lock-only mode.
    if (dev_mod.libp)
      printcmd(lformat("~A is a library.~%~\n                                                    It cannot be set to proved state.",
                       namestr))
    if (dev_mod.devmod_invalidp)
      printcmd(lformat("~A is invalid.~%It cannot be set to proved state.",
                       namestr))
    if (dev_mod.devmod_provedp)
      printcmd(lformat("~A is already in the proved state.",
                       namestr))
    if (dev_mod.devmod_lockedp)
      printcmd(lformat("The ~A is locked.~%~\n                                  It cannot be set to proved state.",
                       namestr))
    if (! dev_mod.devmod_normalp)
      printcmd(lformat("The ~A is not installed.~%~\n                                  It cannot be set to proved state.",
                       namestr))
    // The unit directory is where enter_proved_state_work_both_dev saves the proved-state info.
    val dir = unitdir(unit_name)
    enter_proved_state_work_both_dev(lock_onlyp, unit_name, dir, project_name, printcmd, spec_bases, base, csig)
  }

   // Specification counterpart of the module variant: the same five status checks, read from the
   // specification's node in the graph, then the common path.
   def enter_proved_state_work_spec_dev(lock_onlyp : Boolean, unit_name : Unitname, project_name : String,
      printcmd : String => Unit, spec_bases : List[Speclemmabase], base : Lemmabase, csig : Currentsig) : Devgraph =
  {
   val dvg = this.asInstanceOf[Devinfo].devinfodvg
   val namestr=unit_name.pp_unitname
   val spec_name=unit_name.name
   val dev_spec=dvg.devget_spec(spec_name)
   if (dev_spec.libp)
      printcmd(lformat("~A is a library.~%~\n                                                    It cannot be set to proved state.",
                       namestr))
   if (dev_spec.devspec_invalidp)
      printcmd(lformat("~A is invalid.~%It cannot be set to proved state.",
                       namestr))
   if (dev_spec.devspec_provedp)
      printcmd(lformat("~A is already in proved state.",
                       namestr))
   if (dev_spec.devspec_lockedp)
      printcmd(lformat("~A is locked.~%~\n                                  It cannot be set to proved state.",
                       namestr))
   if (! dev_spec.devspec_normalp)
      printcmd(lformat("The Unit ~A is not installed.~%~\n                                  It cannot be set to proved state.",
                       namestr))
   val dir = unitdir(unit_name)
   enter_proved_state_work_both_dev(lock_onlyp, unit_name, dir, project_name, printcmd, spec_bases, base, csig)
  }

  /**
   * Proved-state entry point: lock_onlyp is false and printcmd throws a Usererror, so the first
   * reported problem aborts the whole transition.
   */
  def enter_proved_state_work_dev(unit_name : Unitname, project_name : String,
                       spec_bases : List[Speclemmabase], base : Lemmabase, csig : Currentsig) : Devgraph =
  {val printcmd = (x : String) => throw Usererror(x)
   if (unit_name.modulenamep) enter_proved_state_work_mod_dev(false, unit_name, project_name, printcmd, spec_bases, base, csig)
   else                       enter_proved_state_work_spec_dev(false, unit_name, project_name, printcmd, spec_bases, base, csig)}

  /**
   * Locked-state entry point: lock_onlyp is true, which skips the invalid and unproved lemma
   * checks, and problems are reported through print_warning_fail instead of a Usererror.
   */
  def enter_locked_state_work_dev(unit_name : Unitname, project_name : String,
                       spec_bases : List[Speclemmabase], base : Lemmabase, csig : Currentsig) : Devgraph =
  {val printcmd = (x : String) => print_warning_fail(x)
   if (unit_name.modulenamep) enter_proved_state_work_mod_dev(true, unit_name, project_name, printcmd, spec_bases, base, csig)
   else                       enter_proved_state_work_spec_dev(true, unit_name, project_name, printcmd, spec_bases, base, csig)}

}
