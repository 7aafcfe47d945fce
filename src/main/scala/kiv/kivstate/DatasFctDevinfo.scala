/*
 * Builds the first, incomplete Datas for a unit from the development info. It resolves the unit's
 * directories and spec, takes a given lemma base or loads one, and optionally loads the used
 * specifications' theorem bases. It then computes the lemma hierarchy and fills every table it
 * does not compute with an empty value. It returns a Datas with its incomplete flag set to true;
 * make_devdatas_complete later fills those tables and clears the flag.
 */
package kiv.kivstate

import kiv.gui.{DialogFct, file}
import kiv.project.Unitname
import kiv.util.{HashFct, Signatureerror}
import kiv.lemmabase.{Basicfuns, Lemmabase, Lemmagoal, SpeclemmabaseList, Speclemmabasefct}
import kiv.simplifier.Datasimpstuff

import scala.collection.mutable
import kiv.fileio.Directory
import kiv.printer.Prettyprint.lformat
import kiv.proof.Predlogiclemmapt
import kiv.proof.Modulelemmapt
import kiv.fileio.GlobalFileDirNames.{lemma_subdirectory, proofs_subdirectory}
import kiv.heuristic._

trait DatasFctDevinfo {
  this: Devinfo =>
  def create_devdatas_incomplete(unit_name: Unitname, with_lockingp: Boolean, no_specbases: Boolean, givenbase: Option[Lemmabase]):
      (Datas,Lemmabase, Devinfo) =  {
    val dvg = devinfodvg
    val (the_dir, why) = unitdir_why(unit_name)
    val dir_name = the_dir.truename
    val lem_dir = new Directory (lformat("~A~A", dir_name, lemma_subdirectory))
    val pro_dir = new Directory (lformat("~A~A", dir_name, proofs_subdirectory))
    val spec_typep = unit_name.specnamep
    // A spec unit proves predicate-logic lemmas against its own spec, while a module proves module
    // lemmas against its implementation spec under the import spec's name.
    val pt = if(spec_typep) Predlogiclemmapt else Modulelemmapt

    val (spec_name, the_spec) =
      if(spec_typep)
        (unit_name.name, dvg.get_spec_dvg(unit_name.name))
      else
      { val module = dvg.get_module_dvg(unit_name.name)
      (module.importspec.specname, module.implemspec)
      }

    DialogFct.write_status("Loading the theorem base ...")
    // A given base skips loading; otherwise the base is loaded against the spec signature, locking
    // the directory if with_lockingp is set.
    val lemmabase = if(givenbase.nonEmpty) givenbase.get else
      try { Basicfuns.load_dl_lemmabase_til_ok_why(lem_dir, Some(the_spec.specsignature.toCurrentsigWithKeep), with_lockingp, why) }
      catch {
        case x: Signatureerror =>
          // The lemma directory is unlocked before reporting, since the failed load may have left
          // it locked.
          Basicfuns.unlockdir(lem_dir);
          if (!ignore_all_errorsp)
            kiv.util.Basicfuns.print_error_anyfail(lformat("The following signature conflict occurred in ~A:~%~A~2%~\n                                                 Reload the unit and try again!", unit_name.pp_unitname, x))
          else {kiv.util.Basicfuns.show_info(lformat("The following signature conflict occurred in ~A:~%~A~2%~\n                                         However, we continue since `ignore all errors' is set.", unit_name.pp_unitname, x));
            // With ignore_all_errorsp set, the base is reloaded without signature checking and
            // without locking.
            Basicfuns.load_dl_lemmabase_til_ok_why (lem_dir, None, false,why)}
      }

    val base = lemmabase
    val the_psl = file.load_provedstatelocks_til_ok(the_dir)

    val (spec_bases, spec_bases_ht, devinfo) =
      // Skipping spec bases gives an empty list and table and returns this devinfo unchanged.
      if(no_specbases)
      { /* step 4: Load theorem bases of used specifications. */
        (Nil, new mutable.HashMap[Lemmagoal, (String, String, String)], this)
      }
      else
      {
        DialogFct.write_status("Loading theorem bases of used specifications ...")
        // A spec unit passes its own base paired with its name; the call may return an updated
        // devinfo, which is returned in its place.
        val res = Speclemmabasefct.load_all_devlemmabases_til_ok(spec_name, if(spec_typep) List((spec_name, base)) else Nil, this)
        val devinfo = res._2
        val dev_bases = devinfo.devinfobases
        val uname = if(spec_typep) spec_name; else dvg.impspecname(unit_name.name);
        // The found entry's bases are then filtered: an instantiated spec keeps only actual spec
        // bases, a non-instantiated spec drops its own base, and a module keeps them all.
        val all_bases = dev_bases.find(_._1 ==  uname).
          getOrElse(kiv.util.Basicfuns.print_info_anyfail
          (lformat("Warning: spec theorems not found for ~A",unit_name),""))
        /* all bases of unit spec, plus abstract spec if module, NO module lemmas. */
        val spec_bases = (if (spec_typep)
          if (the_spec.instantiatedspecp)
            Speclemmabasefct.remove_non_actual_speclembases(all_bases._3, all_bases._2); else
            all_bases._3.filterNot(_.speclbname == spec_name); /* remove spec theorems, only nec of module */
        else all_bases._3)
        // filter out the falsely imported base of the spec we are just proving (if spectype).
        val spec_bases_ht =   HashFct.listtohashtable((SpeclemmabaseList.toSpeclemmabaseList(spec_bases)).

          get_eps_lemmagoals_from_specbases)
        DialogFct.write_status("Loading theorem bases of used specifications ... done")
        (spec_bases, spec_bases_ht, devinfo)
      }

    /* step 5: The unit data: empty for specifications, the module and its uniforms otherwise. */
    val datadatas = if(spec_typep) Dataempty else
    {
      // For modules, modmodule is assumed to be present.
      val dvmod = dvg.devget_mod(unit_name.name)
      val the_module = dvmod.modmodule.get
      val the_unips = dvmod.moduniforms
      Datamodule(the_module, the_unips)
    }

    /* step 7: Calculate lemma dependency hierachy */
    DialogFct.write_status("Computing proof dependencies ...")
    val lem_hier = base.compute_lemma_hierarchy

    // The flag true marks the Datas as incomplete; the simplifier data is empty apart from a
    // Selvarterm built from the spec's generating functions.
    val d1 = Datas(true, datadatas,
      Datasimpstuff.datanosimp.copy(
        selvt = new kiv.simplifier.Selvarterm(the_spec.specgenfcts, Nil)),
      Nil, Nil, Nil, Nil, Nil, Nil, Nil, PatternEntries.empty_patternentries,
      pt, unit_name.name,
      the_dir, lem_dir, pro_dir, spec_bases, Nil, Nil, spec_bases_ht, Nil, the_spec,
      the_psl, lem_hier, new mutable.HashMap, new mutable.HashMap, (new mutable.HashMap, new mutable.HashMap), Nil, Nil, Nil)
    (d1, base, devinfo)
  }
}
