/*
 * Completes a unit's Datas once its theorem bases are loaded. It builds rewrite and unfold tables
 * from the unit's lemma base and the used specifications' bases, then merges configs, hidden
 * simprules and patterns. It also rebuilds the internal simplifier rules and finally clears the
 * incomplete flag. Datas is threaded through successive copy calls, so each step sees the fields
 * set by earlier ones, while base and devinfo are returned unchanged.
 */
package kiv.kivstate

import kiv.gui.DialogFct
import kiv.util.Basicfuns._
import kiv.util.HashFct
import kiv.lemmabase.{Lemmabase, SpeclemmabaseList, Speclemmabasefct}

import kiv.fileio.{GlobalFileDirNames, LoadFct, file}
import kiv.proof.Predlogiclemmapt
import kiv.project.Specname
import kiv.proof.Modulelemmapt
import kiv.signature.{Currentsig, GlobalSig}
import kiv.heuristic._

trait DatasFctDatas {
  this: Datas =>

  /**
   * Reads prooftype, unit name, directory and spec bases from this Datas, which is expected to
   * come from create_devdatas_incomplete.
   */
  def make_devdatas_complete(base:Lemmabase, devinfo:Devinfo) : (Datas,Lemmabase, Devinfo) = {
    var datas: Datas = this
    val dvg = devinfo.devinfodvg
    val spec_bases = datas.speclemmabases
    val pt = datas.selprooftype
    val spec_typep = (pt == Predlogiclemmapt)
    val the_unitname = datas.modulename
    val (spec_name, the_spec) =
      // A module unit is checked against its implementation spec under the name given by
      // impspecname; any other unit name is itself the spec name.
      if(pt == Modulelemmapt)
        (dvg.impspecname(the_unitname), dvg.get_module_dvg(the_unitname).implemspec)
      else (the_unitname, dvg.get_spec_dvg(the_unitname))

    val the_dir = datas.moduledirectory
    val dir_name = the_dir.truename
    val using_specs = dvg.devget_spec(spec_name).specusing

    /* step 9: Generate rewrite hashtable for spec and theorem bases. */
    DialogFct.write_status("Generating rewrite hashtable ...")
    val rewtable = kiv.simplifier.RewriteFct.generate_rewrite_hashtable(base, spec_bases)
    DialogFct.write_status("Generating rewrite hashtable ... done")

    /* step 11: Generate unfold table */
    DialogFct.write_status("Generating unfold hashtable ...")
    val toprecdefs = Speclemmabasefct.augment_base_to_instbase(spec_name, base, spec_bases, the_spec).instlbrecdefs
    val unfoldtable = kiv.simplifier.RewriteFct.generate_unfold_hashtable(toprecdefs, spec_bases)
    // Each unfold entry contributes an edge from the first component of its key to the ops it
    // calls; graphof turns these edges into the defophierarchy.
    val defopedges = unfoldtable.map(kv => (kv._1._1,kv._2.calledops)).toList
    DialogFct.write_status("Generating unfold hashtable ... done")
    datas = datas.copy(rewritelemmas = rewtable, unfoldlemmas = unfoldtable,
      primlemmas = spec_bases.flatMap(kiv.tl.Lem.primlems_specbase),
      defophierarchy = HashFct.graphof(defopedges))

    /* step 17: Interchange predicates with speclemmabase predicates */
    val less_preds = base.get_prds ::: SpeclemmabaseList.toSpeclemmabaseList(spec_bases).prds_of_specs

    /* step 18. Load the config file */
    DialogFct.write_status("Loading config file ...")
    // The config file in the unit directory is merged with the development's configs, and orl
    // falls back to the development's configs alone.
    val configs = orl(ConfigFct.config_union(LoadFct.load_config_file_if_exists(the_dir),
      devinfo.devinfoconfigs),
      devinfo.devinfoconfigs)

    DialogFct.write_status("Loading hidden simprules ...")
    //Load list of hidden simprules.
    val basedir = the_dir.lemmadir_dir
    val filename = basedir.truename + GlobalFileDirNames.hidden_simp_rules_filename
    // A missing hidden-simprules file yields an empty list rather than an error.
    val hiddenrules = if(file.file_existsp(filename)) file.read_stringlists_from_file(filename) else Nil

    datas = datas.copy (datalesspreds = less_preds, dataconfigs = configs, hiddensimprules = hiddenrules)

    /* step 19: Rebuild the intern simprules of kiv. */
    DialogFct.write_status("Generating intern simplifier rules ...")
    // Starts from the default Systeminfo, loaded with the Datas as updated so far, then runs
    // adjust_sysinfo_simpstuff and keeps only the resulting sysdatas.
    datas = Systeminfo.default_sysinfo.setSysdatas(datas).setProoftype(pt).setSysunitname(new Specname(the_unitname)).
      adjust_sysinfo_simpstuff(base, dvg).sysdatas
    val okdevspecs = dvg.getokdevspecs

    DialogFct.write_status("Loading patterns ...")
    // Without a current unit signature, patterns are loaded against the empty signature after a
    // warning, so they may not resolve.
    val csig:Currentsig = orl(devinfo.get_unitinfo.unitinfocursig,
      {
        System.err.println("Warning: No currentunit when trying to load patterns. Using empty sig (might not work)")
        GlobalSig.empty_sig});
    val the_conds = orl(LoadFct.load_patterns_if_exists
      (the_dir, csig),PatternEntries.empty_patternentries)
    val the_condis = kiv.command.Patterns.convert_modspec(new Specname(the_unitname), the_conds, base, spec_bases)

    DialogFct.write_status("Loading unit specific rules ... done")
    // Clearing datasincompletep is the last step, after all tables and patterns are in place.
    datas = datas.copy (datasincompletep = false, patternentries = the_condis)

    (datas, base, devinfo)
  }

}
