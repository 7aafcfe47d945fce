/*
 * Queries a list of spec lemmabases, each naming a spec and holding its instance lemmabases.
 * Lemmas, rules and heuristic data are gathered by calling the instance-level collectors on each
 * entry's speclbbases and concatenating in list order. Lookups by spec and instance name go
 * through Primitive.find. The lemma searches walk the list head first and add the spec name to the
 * instance-level result. The remove_if_empty methods keep only entries that yield something for
 * one collector, and the config variants adjust simp and forward rules by add and delete entries
 * from the configuration.
 */
package kiv.spec

import kiv.instantiation.Instlist
import kiv.lemmabase.{Instlemmabase, Lemmagoal, Speclemmabase, SpeclemmabaseList}
import kiv.lemmabase.InstlemmabaseList._
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.Seq
import kiv.util.{Primitive, Basicfuns}

trait SpecFctSpeclemmabaseList { self : SpeclemmabaseList =>

  /**
   * Finds the entry for spec_name and concatenates the lemmas of all its instance lemmabases. This
   * is the same result as lemmas_from_baselist, restricted to one spec.
   */
  def get_lemmas_from_specbases(spec_name:String) : List[kiv.lemmabase.Lemmainfo0] = {
    val specbaselist = Primitive.find((x: Speclemmabase) => x.speclbname == spec_name, Speclemmabaselist)
    val baselist = specbaselist.speclbbases
    val speclems = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thelemmas, baselist)
    speclems
  }

  def get_all_lemmas_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.lemmas_from_baselist, Speclemmabaselist)
  def get_all_lemmagoals_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.lemmagoals_from_baselist, Speclemmabaselist)

  def get_eps_lemmagoals_from_specbases
  : List[(Lemmagoal, (String, String, String))]=
    // Each entry passes its own spec name down, so every goal is tagged (spec name, instance name,
    // lemma name).
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.eps_lemmagoals_from_baselist(x.speclbname),
                      Speclemmabaselist)

  def get_all_seqlinfos_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.seqlinfos_from_baselist, Speclemmabaselist)
  def get_all_recdefs_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.recdefs_from_baselist, Speclemmabaselist)
  def get_all_decllinfos_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.decllinfos_from_baselist, Speclemmabaselist)
  def get_all_noethlinfos_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.noethlinfos_from_baselist, Speclemmabaselist)
  def lprds_of_specbases =
    // distinct removes predicates repeated across specs or instances and keeps each first
    // occurrence.
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.lprds_from_baselist, Speclemmabaselist).distinct

  /**
   * Turns each (instance name, lemma info) pair into a triple headed by the spec name.
   */
  def get_all_genlinfos_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) =>
      x.speclbbases.genlinfos_from_baselist.map(inamelinfo => (x.speclbname, inamelinfo._1, inamelinfo._2)),
      Speclemmabaselist)
  def get_all_gens_from_specbases =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.gens_from_baselist, Speclemmabaselist).distinct

  /* get base from speclemmabaselist */
  def get_speclemmabase(spec_name:String, inst_name:String) = {
    // First finds the spec by name, then finds the instance by name within that spec's instance
    // lemmabases.
    val inst_bases = Primitive.find((x:Speclemmabase) => spec_name == x.speclbname, Speclemmabaselist).speclbbases
    Primitive.find((instlb:Instlemmabase) => inst_name == instlb.instlbname, inst_bases).instlbbase
  }

  // if there is only one instance lemmabase, it is used whatever inst_name is
  def get_speclemmabase_nullinstok(spec_name:String, inst_name:String) = {
    val inst_bases = Primitive.find((x:Speclemmabase) => spec_name == x.speclbname, Speclemmabaselist).speclbbases
    // With exactly one instance lemmabase, its own name is returned in place of inst_name, so
    // callers learn the instance actually used. Otherwise inst_name is looked up and returned
    // unchanged.
    if (1 == inst_bases.length) {
      (inst_bases.head.instlbbase, inst_bases.head.instlbname)
    }
    else (Primitive.find((instlb:Instlemmabase)=>inst_name == instlb.instlbname, inst_bases).instlbbase, inst_name)
  }

  def get_specbases_for_spec(spec_name:String) =
    Primitive.find((x:Speclemmabase) => spec_name == x.speclbname, Speclemmabaselist)

  /**
   * Fetches a sequent lemma by name from one instance lemmabase and returns only its sequent.
   */
  def get_speclemma_plus(spec_name:String, inst_name:String, lem_name:String) = {
    val the_base = get_speclemmabase(spec_name, inst_name)
    (the_base.theseqlemmas get_lemma lem_name).thelemma
  }

  // if there is only one instance lemmabase, it is used whatever inst_name is
  def get_speclemma_plus_nullinstok(spec_name:String, inst_name:String, lem_name:String) = {
    // Returns the sequent together with the instance name chosen by get_speclemmabase_nullinstok.
    val the_base_instna = get_speclemmabase_nullinstok(spec_name, inst_name)
    ((the_base_instna._1.theseqlemmas get_lemma lem_name).thelemma, the_base_instna._2)
  }

  /**
   * Returns the sequents of every lemma named lem_name across all instances of the spec. A name
   * present in two instances gives two sequents, and an absent name gives an empty list.
   */
  def get_speclemmas(spec_name:String, lem_name:String) : List[Seq] = {
    val linfos = get_lemmas_from_specbases(spec_name)
    val res_linfos = linfos.filter(x => lem_name == x.lemmaname)
    for (x <- res_linfos) yield x.thelemma
  }

  /**
   * Runs find_speclemma_instance on the head entry's instance lemmabases and tags a hit with the
   * spec name. The tail search is the alternative given to orl, and an empty list throws
   * Basicfuns.fail. Example: if spec A has no match and instance i of spec B holds lemma l, the
   * result is (B, i, l).
   */
  def find_speclemma_plus(seq : Seq) : (String, String, String) =
    if (Speclemmabaselist.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl(()=>{
      val inst_lem = Speclemmabaselist.head.speclbbases.find_speclemma_instance(seq)
      (Speclemmabaselist.head.speclbname, inst_lem._1, inst_lem._2)
    }, ()=>Speclemmabaselist.tail.find_speclemma_plus(seq))

  /**
   * Same search, but also returns the lemma info and the instantiation list.
   */
  def find_speclemma_inst(seq : Seq) : (String, String, kiv.lemmabase.Lemmainfo0, Instlist) =
    if (Speclemmabaselist.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl(()=>{
      val inst_lem = Speclemmabaselist.head.speclbbases.find_speclemma_instance_inst(seq)
      (Speclemmabaselist.head.speclbname, inst_lem._1, inst_lem._2, inst_lem._3)
    }, ()=>Speclemmabaselist.tail.find_speclemma_inst(seq))

  /* drop speclemmabases whose instance lemmabases have no lemmas */
  def remove_if_empty_lemmas = 
	// Keeps entries in which at least one instance lemmabase has a lemma, and preserves list
	// order.
	Speclemmabaselist.filterNot(x => x.speclbbases.lemmas_from_baselist.isEmpty)
 
  def remove_if_empty_recdefs =
	Speclemmabaselist.filterNot(x => x.speclbbases.recdefs_from_baselist.isEmpty)

  def remove_if_empty_rewrite_equiv_rules =
	Speclemmabaselist.filterNot(x => x.speclbbases.rewrite_equiv_rules_from_baselist.isEmpty)

  // Each entry's spec name is passed down, so hidden simprules are resolved per spec and instance.
  def get_all_simprules(hiddensimprules:List[List[String]]) =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.simprules_from_baselist(x.speclbname, hiddensimprules),
                      Speclemmabaselist)

  def get_all_forwardrules =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.forwardrules_from_baselist, Speclemmabaselist)
 
  def get_all_cutrules =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.cutrules_from_baselist, Speclemmabaselist)

  def get_all_linfos_features(features:List[String], sub_or_intp:Boolean) =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.featurelinfos_from_baselist(features, sub_or_intp),
                      Speclemmabaselist)

  // Reads the configuration's simp entries, with an empty list as the alternative given to orl.
  // The first entry simp add f1 ... supplies features to add and the first simp delete entry
  // supplies features to delete. Each needs at least three elements, and drop(2) strips the two
  // keywords. With add features, the result is every sequent lemma sharing a feature with simp or
  // an added feature, and hiddensimprules is not applied. Delete features then drop each rule
  // sharing one of them, so (simp, delete, f) removes rules with feature f.
  def get_all_simprules_config(allconfigs:List[(String,List[List[String]])],
                               hiddensimprules:List[List[String]]) : List[kiv.lemmabase.Lemmainfo0]= {
    val configs =
      Basicfuns.orl(()=>kiv.kivstate.ConfigFct.get_config_simp(allconfigs), ()=>List())
    val add_simp =
      Basicfuns.orl(()=>Primitive.find((c : List[String]) => c.length>2 && c.head=="simp" && c(1)=="add", configs).drop(2), ()=>List())
    val del_simp = Basicfuns.orl(()=>
      Primitive.find((c : List[String]) => c.length>2 && c.head=="simp" && c(1)=="delete", configs).drop(2), ()=>List())
    val simp_linfos =
      if (add_simp.isEmpty) self.get_all_simprules(hiddensimprules)
      else self.get_all_linfos_features("simp"::add_simp, false)
    if (del_simp.isEmpty) simp_linfos
    else simp_linfos.filter(linfo => Primitive.disjoint(linfo.simpfeatures, del_simp))
  }
  
  // Same scheme with forward add and forward delete entries, though the entries are still read
  // through get_config_simp. Without add features, all forward rules are taken.
  def get_all_forwardrules_config(allconfigs:List[(String,List[List[String]])]) : List[kiv.lemmabase.Lemmainfo0]= {
    val configs =
      Basicfuns.orl(()=>kiv.kivstate.ConfigFct.get_config_simp(allconfigs), ()=>List())
    val add_simp =
      Basicfuns.orl(()=>Primitive.find((c : List[String]) => c.length>2 && c.head=="forward" && c(1)=="add", configs).drop(2), ()=>List())
    val del_simp = Basicfuns.orl(()=>
      Primitive.find((c : List[String]) => c.length>2 && c.head=="forward" && c(1)=="delete", configs).drop(2), ()=>List())
    val simp_linfos =
      if (add_simp.isEmpty) self.get_all_forwardrules
      else self.get_all_linfos_features("forward"::add_simp, false)
    if (del_simp.isEmpty) simp_linfos
    else simp_linfos.filter(linfo => Primitive.disjoint(linfo.simpfeatures, del_simp))
  }
  
  /* drop speclemmabases without simprules */
  def remove_if_empty_simps(hiddensimprules:List[List[String]]) = 
	// Uses the same per-instance hiding as get_all_simprules, so an entry is dropped exactly when
	// it would contribute no simprules there.
	Speclemmabaselist.filterNot(x =>
      x.speclbbases.simprules_from_baselist(x.speclbname, hiddensimprules).isEmpty)

  // Recomputes hide and hidden for each instance and calls get_simprules_base_config, which does
  // not use configs, so entries are kept exactly as in remove_if_empty_simps.
  def remove_if_empty_simps_config(configs:List[(String,List[List[String]])], hiddensimprules:List[List[String]]) = 
	Speclemmabaselist.filterNot(x =>
      Primitive.FlatMap((y: Instlemmabase) => {
        val (hide, hidden) = SpecFct.get_hiddens_for_specbase(x.speclbname, y.instlbname, hiddensimprules)
        y.instlbbase.get_simprules_base_config(configs, hide, hidden)
      }, x.speclbbases).isEmpty)

 /* drop speclemmabases without cut rules or forward rules */
  def remove_if_empty_cutrules = 
	// Drops an entry when none of its instances has a cut rule. The next method does the same for
	// forward rules.
	Speclemmabaselist.filterNot(x => x.speclbbases.cutrules_from_baselist.isEmpty)
 
  def remove_if_empty_forwardrules =
	Speclemmabaselist.filterNot(x => x.speclbbases.forwardrules_from_baselist.isEmpty)

 /* lists concatenated and duplicates removed */
  def prds_of_specs =
    // Concatenates each spec's predicates over all of its instances, then removes repeats and
    // keeps first occurrences. sizefcts_of_specs does the same with size functions.
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.prds_from_baselist, Speclemmabaselist).distinct
  def sizefcts_of_specs =
    Primitive.FlatMap((x: Speclemmabase) => x.speclbbases.sizefcts_from_baselist, Speclemmabaselist).distinct
}
