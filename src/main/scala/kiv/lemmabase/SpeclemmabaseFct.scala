/*
 * Loads theorem and axiom bases for a specification and every specification it uses, and turns the
 * bases of used specifications into instances by applying the spec's renaming morphism or
 * instantiation mapping. LoadSpecLemmabases and LoadSpecAxbases both recurse over spec names. Each
 * keeps a cache of finished hierarchies in already_loaded, which grows as specs are processed.
 * Each newly seen spec is handled in the same order: load its own base, recursively load its used
 * specs, transform them by spec kind, and merge the results with those of the remaining names. The
 * traits give lemmabases, instances, instance lists and per-spec bases the morphism, mapping,
 * deduplication and renaming operations these loaders need.
 */
package kiv.lemmabase

import scala.collection.mutable.HashMap
import kiv.expr.{Ap, Expr, NumOp, Op, Xov}
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.project.{Devgraph, Specname}
import kiv.signature.{GlobalSig, Signature}
import kiv.spec.{EnrGenspecConstrs, InstantiatedSpec5, Mapmorph, Mapping, Mmapping, Mmorphism, Morphism, MorphismFct, Spec}
import kiv.util.{Basicfuns, ListFct, Primitive, Stoperror, Typeerror}

import Speclemmabasefct._

/**
 * Holds state shared across recursive calls. count is increased once per spec that is not already
 * cached, and max_count only appears in the status message. already_loaded caches (spec, corrected
 * used instances, bases) triples and gains new entries at its front. loaded_bases is searched
 * first for a spec's own lemmabase before the disk is read.
 */
class LoadSpecLemmabases(var count: Int,
                         val max_count: Int,
                         var already_loaded: List[(String, List[(String, List[String])], List[Speclemmabase])],
                         var loaded_bases: List[(String, Lemmabase)],
                         devinfo: Devinfo)
{

  /* If a spec has no lemmabase yet, its lemmabase is loaded.
     This handles also instantiated specs.

     :arguments: spec-names: list of triples of a specname, its directory and
     the reason for loading
     :hierarchies: list of triples consisting of a specname, the names of the
     instances used by it and the speclemmabases computed for it
     :effect: loads some lemmabases
     :value: the number of loaded bases, the speclemmabases for spec-names and
     the list of hierarchies, where for the specs in spec-names the found
     hierarchy was added.*/
  def load_all_lemmabases_for_specs_til_ok(spec_names: List[(String, Directory, String)]): (Int, List[Speclemmabase], List[(String, List[(String, List[String])], List[Speclemmabase])]) =
  {
    // The recursive load runs first because it mutates count and already_loaded, so the tuple
    // reports their values after loading.
    val speclembases = load_lemmabases_for_specs_til_ok(spec_names)
    (count, speclembases, already_loaded)
  }

  /**
   * Handles the head name and then the tail recursively, merging the two results, so an empty list
   * yields an empty list.
   */
  def load_lemmabases_for_specs_til_ok(spec_names: List[(String, Directory, String)]): List[Speclemmabase] =
    if (spec_names.isEmpty) List()
    else {
      val (spec_name, dir, why) = spec_names.head
      // A cached spec skips all loading and the counter, so within one loader each spec name is
      // processed at most once.
      val optloaded = already_loaded.find(_._1==spec_name)
      if (optloaded.nonEmpty) {
        val other_bases = load_lemmabases_for_specs_til_ok(spec_names.tail)
        SpeclemmabaseList.toSpeclemmabaseList(optloaded.get._3).merge_speclemmabases(other_bases)
      }
      else {
        val dvg = devinfo.devinfodvg
        val dev_spec = dvg.devget_spec(spec_name)
        val the_spec = dev_spec.specspec.get
        val dirlist = dev_spec.specusing
        // Builds the same (name, directory, reason) triples for the used specs that spec_names
        // has, so they can be passed straight back into this method.
        val diru = dirlist.map(x => {val dw = devinfo.unitdir_why(Specname(x)); (x, dw._1, dw._2)})
        // The alternatives are tried in order: a base already in loaded_bases under this name,
        // then the base loaded from the spec's lemma directory, and finally failure or the default
        // lemmabase, depending on whether all errors are ignored.
        val base0 = Basicfuns.orl(ListFct.assocsnd(spec_name, loaded_bases),
                                 kiv.lemmabase.Basicfuns.load_dl_lemmabase_til_ok_why(dir.lemmadir_dir, None, false, why),
                                 if (!devinfo.ignore_all_errorsp) Basicfuns.fail else Lemmabase.default_lemmabase)
        // For an instantiated spec, lemmas are dropped only when all three tests hold: the lemma
        // must still be proved, its goal is a sequent, and the lemma is one of the export
        // conditions.
        val base = if (the_spec.instantiatedspecp) {
          val export_conds = the_spec.asInstanceOf[InstantiatedSpec5].export_conditions
          //export conditions that still must be proved are not kept as lemmas.
          base0.copy(thelemmas = base0.thelemmas.filterNot(x => {x.mustbeprovedp &&
                                                              x.lemmagoal.seqgoalp &&
                                                              export_conds.contains(x.thelemma)}))
        } else
          base0

        // Only reached for specs not found in the cache, so the status message counts distinct
        // newly loaded specs.
        count += 1
        DialogFct.write_status(Prettyprint.lformat("Loading theorem bases of used specifications ... (~A of ~A)", count, max_count))
        val (instspec_res11,fin_bases1) =
          // Renamed spec: all used specs are loaded and the morphism is applied to them under an
          // empty signature. No used instances are kept for name correction.
          if (the_spec.renamedspecp) {
              val sub_res_morph = load_lemmabases_for_specs_til_ok(diru)
              val sub_res2 = GlobalSig.withCurrentSig(Signature.empty_signature) {
                SpeclemmabaseList.toSpeclemmabaseList(sub_res_morph).apply_morphism(spec_name, the_spec.morphism, List())
              }
              (List(), sub_res2)
          }
          else if (the_spec.actualizedspecp) {
               // Actualized spec: the first used entry is the spec that the morphism is applied
               // to, and the remaining entries are the actual specs, loaded unchanged. With only
               // one entry, a warning is printed and that one entry serves both roles, so
               // sub_res_morph reuses sub_res1.
               val dirl = if (diru.tail.isEmpty) {
                              System.err.println("Warning:Actualizedspec " + spec_name +
                                                 "has only one entry in used specs");
                              diru
                          } else diru.tail
               val sub_res1 = load_lemmabases_for_specs_til_ok(dirl)
               val sub_res_morph = if (diru.tail.isEmpty) sub_res1 else load_lemmabases_for_specs_til_ok(List(diru.head))
               // The union of the actual specs supplies the signature and the variables under
               // which the morphism is applied.
               val asp = EnrGenspecConstrs.mkunionspec("", the_spec.actualspeclist, "", false)
               val sub_res2 = GlobalSig.withCurrentSig(asp.specsignature) {
                   SpeclemmabaseList.toSpeclemmabaseList(sub_res_morph).apply_morphism(spec_name, the_spec.morphism, asp.specvars)
               }
               (List(), SpeclemmabaseList.toSpeclemmabaseList(sub_res1).merge_speclemmabases(sub_res2))
          } else if (the_spec.instantiatedspecp) {
               // Instantiated spec: the first len used entries are the parameter specs and are
               // skipped, entry len is the parameterized spec, and the entries after it are the
               // actual specs. Example: with 2 parameter specs, diru(2) is mapped and diru(3)
               // onwards are loaded unchanged.
               val len = the_spec.parameterspeclist.length
               val sub_res1 = load_lemmabases_for_specs_til_ok(diru.drop(1+len))
               val sub_res_morph = load_lemmabases_for_specs_til_ok(List(diru(len)))
               val gspec = the_spec.parameterizedspec
               val asps = the_spec.actualspeclist
               // A single actual spec is used directly, and only several are joined into a union
               // spec.
               val aspec = if (asps.tail.isEmpty) asps.head
                           else EnrGenspecConstrs.mkunionspec("", asps, "", false)
               val asorts = aspec.specsorts
               val mapp = the_spec.mapping
               val sub_res2 = GlobalSig.withCurrentSig(aspec.specsignature) {
                   // The mapping's variables are the generic spec's variables whose sorts all lie
                   // among the actual sorts, joined with the actual spec's variables.
                   SpeclemmabaseList.toSpeclemmabaseList(sub_res_morph).apply_mapping(spec_name, mapp, gspec,
                      Primitive.detunion_eq(gspec.specvars.filter(x => Primitive.subsetp_eq(x.typ.sorts_of_type, asorts)),
                                 aspec.specvars))
               }
               (sub_res1, SpeclemmabaseList.toSpeclemmabaseList(sub_res1).merge_speclemmabases(sub_res2))
          }
          else if (the_spec.complexspecp) {
               // Complex spec: the used entries are the plen parameter specs followed by one entry
               // per external used spec, and the length check enforces this layout.
               val plen = the_spec.parameterspeclist.length
               val extspecs = the_spec.extusedspeclist
               /*the inspecs in complexspecs are abbreviations for these in
               standardspecs of sorts+axioms, not for all signatures, hence we
               cannot compute the union like ins instantiated or actspecs,
               only a list.*/
               if (diru.length != plen+extspecs.length)
                 throw Typeerror(List("Internal error: usedspecs of complexspecs have illegal length in load_lemmabases_til_ok"))
               var pdiru = diru.take(plen)
               var udiru = diru.drop(plen)
               var diru1 = pdiru
               var diru2_sps = List[((String,Directory,String), Spec)]()
               // Consumes udiru from the front in the order of extintusedspeclist. Flagged specs
               // are loaded unchanged. Renamed specs keep their entry for a later morphism.
               // Actualized specs keep their entry for a morphism, and their actual specs, which
               // are the next len entries, are loaded unchanged. Example: an actualized spec with
               // 2 actual specs consumes 3 entries.
               for (eispec <- the_spec.extintusedspeclist)
                 if (eispec._2) {diru1 = diru1:::List(udiru.head); udiru=udiru.tail}
                 else if (eispec._1.renamedspecp) {
                     diru2_sps = diru2_sps:::List((udiru.head,eispec._1)); udiru=udiru.tail}
                 else if (eispec._1.actualizedspecp) {
                     val len = eispec._1.actualspeclist.length
                     diru2_sps = diru2_sps:::List((udiru.head,eispec._1)); udiru=udiru.tail
                     diru1 = diru1:::udiru.take(len); udiru = udiru.drop(len)
                 } else throw Typeerror(List("Intern used spec of complexspec is neither actualized"+
                                                 " nor renamed spec"))
               // Entries left over after the walk mean the layout does not match the spec, which
               // is reported as an internal error.
               if (udiru.nonEmpty)
                 throw Typeerror(List("Internal error: Too many intern used specs of complexspec"))
               var sub_res1 = load_lemmabases_for_specs_til_ok(diru1)

               val sub_res_morphs_sps = diru2_sps.map(x => (load_lemmabases_for_specs_til_ok(List(x._1)), x._2))

               // i names the instances. The first morphed spec uses spec_name, and later ones add
               // their index, so three morphed specs for S give S, S1 and S2.
               var i = 0
               for ( (sub_res_morph, sp) <- sub_res_morphs_sps) {
                   // Only actualized specs provide a signature (the union of their actual specs).
                   // Renamed specs use the empty signature and therefore no variables.
                   val aspsig = if (sp.actualizedspecp) {
                                     val asp = EnrGenspecConstrs.mkunionspec("", sp.actualspeclist, "", false)
                                     asp.specsignature
                                } else Signature.empty_signature
                   val aspvars = aspsig.varlist
                   val sub_res2 =  GlobalSig.withCurrentSig(aspsig) {
                       sub_res_morph.map(_.apply_morphism(if (i==0) spec_name else spec_name+i, sp.morphism, aspvars))
                   }
                   i=i+1
                   // Each morphed result is merged into the accumulator in the order of diru2_sps.
                   sub_res1 = SpeclemmabaseList.toSpeclemmabaseList(sub_res1).merge_speclemmabases(sub_res2)
               }
               (List(), sub_res1)

          } else {
               // Any other spec kind loads all its used specs unchanged.
               val sub_res1 = load_lemmabases_for_specs_til_ok(diru)
               (List(), sub_res1)
          }

        //top_instbase: the local instance of the specification
        val top_instbase =
          // Builds the spec's own instance from its base and the transformed used bases. If that
          // fails and errors are ignored, a minimal instance is built instead: empty name, own
          // base, empty lists, datasort definitions only for the listed spec kinds, and the
          // extensionality axioms.
          try {
            Speclemmabasefct.augment_base_to_instbase(spec_name, base, fin_bases1, the_spec)
          } catch {case x =>
            // Any exception, not just a particular one, is rethrown unless errors are ignored.
            if (!devinfo.ignore_all_errorsp) throw x
            Instlemmabase(GlobalFileDirNames.empty_name,base,List(),List(),List(),List(),List(),true,
              if (the_spec.basicdataspecp || the_spec.gendataspecp || the_spec.complexspecp || the_spec.automatonspecp)
                 Some(the_spec.datasortdeflist) else None,
              Speclemmabasefct.extensionality_axioms(the_spec, base))
          }

        // The spec's own instance is added to the used bases as its own Speclemmabase entry.
        val final_bases = SpeclemmabaseList.toSpeclemmabaseList(fin_bases1).
                           insert_speclemmabase(Speclemmabase(spec_name, List(top_instbase)))
        //For instantiated specs, the names of the used instances are
        // corrected against the final bases.
        val sub_res1_adjusted = if (the_spec.instantiatedspecp)
                                    // Each instance from the actual specs is renamed to whatever
                                    // its equal-based instance is called in fin_bases1, because
                                    // merging and deduplication may have kept a different name.
                                    for (x <- instspec_res11)
                                       yield (x.speclbname,
                                             for (ilb <- x.speclbbases) yield
                                               ilb.correct_instlbname(x.speclbname,fin_bases1))
                                else Nil

        // Caching happens before the tail is processed, so a name repeated later in spec_names
        // hits the cache.
        already_loaded = (spec_name, sub_res1_adjusted, final_bases)::already_loaded

        val other_bases3 = load_lemmabases_for_specs_til_ok(spec_names.tail)
        SpeclemmabaseList.toSpeclemmabaseList(final_bases).merge_speclemmabases(other_bases3)
      }
    }
 }

/**
 * Works like LoadSpecLemmabases, but on plain axiom lists. It has no progress counter, and its own
 * axioms come from loaded_bases or are computed from the spec itself.
 */
class LoadSpecAxbases(var already_loaded: List[(String, List[(String, List[String])], List[Specaxbase])],
                      var loaded_bases: List[Instaxbase],
                      val dvg: Devgraph) {

  /*This is the Version for structural operations on specs, i.e. the input
   lemmabase consists only of the axioms of the spec.

   :arguments: spec-names: list of strings denoting loaded specnames
   :hierarchies: list of triples consisting of a specname, the names of the
   instances used by it and the specaxbases computed for it
   :effect: computes instantiated versions of the axiom lists and adds the
   found hierarchies to already_loaded
   :value: the specaxbases for spec-names */
    def all_namedspecaxioms_til_ok(spec_names: List[String]): List[Specaxbase] =
      // An empty name list yields no bases. Otherwise the head is handled first and the tail's
      // result is merged after it.
      if (spec_names.isEmpty) List()
      else {
        val spec_name = spec_names.head
        // Cached specs reuse their stored axiom bases unchanged.
        val optloaded = already_loaded.find(_._1==spec_name)
        if (optloaded.nonEmpty) {
          val other_bases = all_namedspecaxioms_til_ok(spec_names.tail)
          Speclemmabasefct.merge_specaxbases(optloaded.get._3, other_bases)
        }
        else {
          val dev_spec = dvg.devget_spec(spec_name)
          val the_spec = dev_spec.specspec.get
          val diru = dev_spec.specusing
          // Uses the axioms of a preloaded Instaxbase with this spec's name, and otherwise
          // computes the spec's own named axioms. Each entry is a pair whose second element is the
          // axiom.
          val base = Basicfuns.orl(
             Primitive.find((x:Instaxbase) => x.instaxname==spec_name, loaded_bases).instaxaxioms,
             top_pairnameaxioms(the_spec))

          val base1 = if (the_spec.instantiatedspecp) {
                        val export_conds = the_spec.asInstanceOf[InstantiatedSpec5].export_conditions
                        //export conditions are not kept as axioms.
                        base.filterNot(export_conds contains _._2)
                      } else
                        base

          val (instspec_res11,fin_bases1) =
              if (the_spec.renamedspecp) {
                 val sub_res_morph = all_namedspecaxioms_til_ok(diru)
                 // A failing morphism is reported as an unexpected failure. No current signature
                 // is set here, unlike the lemma version.
                 val sub_res2 = Basicfuns.orl(apply_morphism_specaxbases(spec_name, sub_res_morph, the_spec.morphism),
                                        Basicfuns.print_error_anyfail("unexpected failure in all-namedspecaxioms-til-ok"))
                 (List(), sub_res2)
              }
              else if (the_spec.actualizedspecp) {
                 // Same entry layout as for actualized specs in the lemma loader: head morphed,
                 // tail unchanged, and a single entry used for both.
                 val dirl = if (diru.tail.isEmpty) {
                              System.err.println("Warning:Actualizedspec " + spec_name +
                                                 "has only one entry in used specs");
                              diru
                            } else diru.tail
                 val sub_res1 = all_namedspecaxioms_til_ok(dirl)
                 val sub_res_morph = if (diru.tail.isEmpty) sub_res1 else all_namedspecaxioms_til_ok(List(diru.head))

                 val sub_res2 = Basicfuns.orl(apply_morphism_specaxbases(spec_name, sub_res_morph, the_spec.morphism),
                                        Basicfuns.print_error_anyfail("unexpected failure in all-namedspecaxioms-til-ok"))

                 (List(), merge_specaxbases(sub_res1, sub_res2))

              } else if (the_spec.instantiatedspecp) {
                 // Same layout as for instantiated specs in the lemma loader: parameters skipped,
                 // entry len mapped, the rest loaded unchanged.
                 val len = the_spec.parameterspeclist.length
                 val sub_res1 = all_namedspecaxioms_til_ok(diru.drop(1+len))
                 val sub_res_morph = all_namedspecaxioms_til_ok(List(diru(len)))
                 val gspec = the_spec.parameterizedspec
                 val gvars = gspec.specvars
                 val asps = the_spec.actualspeclist
                 val aspec = if (asps.tail.isEmpty) asps.head
                             else EnrGenspecConstrs.mkunionspec("", asps, "", false)
                 val asorts = aspec.specsorts
                 val mapp = the_spec.mapping

                 // Here all generic variables and the actual spec's variables are passed
                 // separately, rather than filtered by sort as in the lemma loader.
                 val sub_res2 = GlobalSig.withCurrentSig(aspec.specsignature) {
                     apply_mapping_specaxbases(spec_name, sub_res_morph, mapp, gvars, aspec.specvars)
                 }
                 (sub_res1, merge_specaxbases(sub_res1, sub_res2))
              }
              else if (the_spec.complexspecp) {
                  val plen = the_spec.parameterspeclist.length
                  val extspecs = the_spec.extusedspeclist
                  /*the inspecs in complexspecs are abbreviations for these in
                  standardspecs of sorts+axioms, not for all signatures, hence we
                  cannot compute the union like for instantiated or actspecs,
                  only a list.*/
                  if (diru.length != plen+extspecs.length)
                     throw Typeerror(List("Internal error: usedspecs of complexspecs have illegal length in load_lemmabases_til_ok"))
                  var pdiru = diru.take(plen)
                  var udiru = diru.drop(plen)
                  var diru1 = pdiru
                  var diru2_sps = List[(String, Spec)]()
                  // Consumes the used entries exactly as the complex-spec walk in the lemma loader
                  // does.
                  for (eispec <- the_spec.extintusedspeclist)
                    if (eispec._2) {diru1 = diru1 ::: List(udiru.head); udiru=udiru.tail}
                    else if (eispec._1.renamedspecp) {
                        diru2_sps = diru2_sps:::List((udiru.head,eispec._1)); udiru=udiru.tail}
                    else if (eispec._1.actualizedspecp) {
                         val len = eispec._1.actualspeclist.length
                         diru2_sps = diru2_sps:::List((udiru.head,eispec._1)); udiru=udiru.tail
                         diru1 = diru1:::udiru.take(len); udiru = udiru.drop(len)
                    } else throw Typeerror(List("Intern used spec of complexspec is neither actualized"+
                                                    " nor renamed spec"))
                  if (udiru.nonEmpty)
                    throw Typeerror(List("Internal error: Too many intern used specs of complexspec"))
                  var sub_res1 = all_namedspecaxioms_til_ok(diru1)
                  val sub_res_morphs_sps =
                           diru2_sps.map(x => (all_namedspecaxioms_til_ok(List(x._1)), x._2))

                  var i = 0
                  for ( (sub_res_morph, sp) <- sub_res_morphs_sps) {
                      // The morphism is applied without a surrounding signature, and the instance
                      // names use the same S, S1, S2 scheme.
                      val sub_res2 = sub_res_morph.map(x => apply_morphism_specaxbase(if (i==0) spec_name else spec_name+i, x, sp.morphism))
                      i=i+1
                      sub_res1 = merge_specaxbases(sub_res1, sub_res2)
                  }
                  (List(), sub_res1)
              } else {
                 val sub_res1 = all_namedspecaxioms_til_ok(diru)
                 (List(), sub_res1)
              }

          // The spec's own axioms form an instance with the empty name.
          val top_instbase=Instaxbase(GlobalFileDirNames.empty_name,base1)
          val final_bases = Speclemmabasefct.insert_specaxbases(Specaxbase(spec_name, List(top_instbase)), fin_bases1)

          //For instantiated specs, the names of the used instances are
          // corrected against the final bases.
          val sub_res1_adjusted = if (the_spec.instantiatedspecp)
                                     // Instance names from the actual specs are matched against
                                     // the final bases, as in the lemma loader.
                                     for (x <- instspec_res11)
                                        yield (x.specaxname,
                                              for (ilb <- x.specaxinstaxs) yield
                                                Speclemmabasefct.correct_instaxname(ilb,x.specaxname,fin_bases1))
                                  else  Nil
          // Cached before the tail is processed, so later duplicates of this name reuse the
          // result.
          already_loaded = (spec_name, sub_res1_adjusted, final_bases)::already_loaded

          val other_bases3 = all_namedspecaxioms_til_ok(spec_names.tail)
          Speclemmabasefct.merge_specaxbases(final_bases, other_bases3)
        }
      }

}


/**
 * Lets a lemmabase replay one recorded transformation, whether it was a mapping or a morphism.
 */
trait SpeclemmabaseFctLemmabase { this: Lemmabase =>
  // applies a mapping or a morphism to the lemmabase
  def apply_mapmorph_on_base(mm: Mapmorph):Lemmabase = mm match {
    case Mmapping(mapp, gspec, avars) => apply_mapping_lemmabase(mapp, gspec, avars)
    case Mmorphism(morph) => apply_morphism(morph)
  }
}

// Special set of extensions for instlemmabases
trait SpeclemmabaseFctInstlemmabase { this: Instlemmabase =>
    /**
     * For each datasort definition with set operations, pairs every constructor with its setter
     * list and every selector with a setter. It then registers, for each setter, a rewrite that
     * applies only when the first argument equals lhs. The rewrite yields the setter's instance op
     * applied to lhs, together with the second argument. zip stops at the shorter list, and a
     * later entry for the same op replaces an earlier one.
     */
    def shiftfuns(specname: String, shiftmap: HashMap[Op,(Expr, List[Expr]) => Option[(Expr,Option[Expr])]]) {
        if (specname=="store") instlbtopsigs
        // Without datasort definitions there is nothing to register, and shiftmap is left
        // unchanged.
        if (instlbdatasortdefsbag.isEmpty)
          return
        instlbdatasortdefsbag.get.foreach(ds => if (!ds.all_setops_datasortsetdef.isEmpty) {
           val cd_setters=ds.constructordeflist zip ds.all_setops_datasortsetdef.get
           cd_setters foreach    (cd_setters => {
             val sel_setters =
               (cd_setters._1.selectorlist zip cd_setters._2)
             sel_setters foreach (sel_mutop =>
               shiftmap += (sel_mutop._2 ->
                            ((lhs:Expr,args:List[Expr]) =>
                               if (args.head == lhs)
                                 Some((Ap(sel_mutop._2.asInstanceOf[NumOp].toInstOp,
                                          List(lhs)), Some(args.tail.head)))
                               else None))
                            )}
           )})
    }

    /**
     * Instances are equal when their top signatures match pairwise under signature_equalp and
     * their lemmabases are equal. Names and the other fields are not compared.
     */
    def instlb_equal(ib2: Instlemmabase) = {
        Primitive.Forall2(
                   (x:Signature,y:Signature) => x.signature_equalp(y),
                   instlbtopsigs, ib2.instlbtopsigs) &&
        instlbbase==ib2.instlbbase
    }

    /**
     * Applies the morphism to the base, the axiom and top signatures, the recursive definitions,
     * the datasort definitions and the extensionality axioms. The axiom names and useinaxredp are
     * carried over unchanged.
     */
    def apply_morphism(a_name: String, morph: Morphism, avars: List[Xov]): Instlemmabase = {
      val old_base = this.instlbbase
      val new_base = old_base.apply_morphism(morph)
      val old_axsigs = instlbaxsigs
      val new_axsigs = old_axsigs.map( old_sig => old_sig.apply_morphism(morph, avars) )
      val old_topsigs = instlbtopsigs
      val new_topsigs=old_topsigs.map(old_topsig => old_topsig.apply_morphism(morph,avars))

      val old_recdefs = instlbrecdefs
      val new_recdefs = old_recdefs.map(_.apply_morphism(morph))
      val old_datasortdefsbag = instlbdatasortdefsbag
      val new_datasortdefsbag = if (old_datasortdefsbag.isEmpty) old_datasortdefsbag
        else Some(MorphismFct.apply_morphism_datasortdefs(old_datasortdefsbag.get, morph))
      val old_extaxiomsbag = instlbextaxiomsbag
      val new_extaxiomsbag = if (old_extaxiomsbag.isEmpty) old_extaxiomsbag
        else Some(MorphismFct.apply_morphism_extaxioms(old_extaxiomsbag.get,morph))

      // if the morphism changes nothing, the instance keeps its name and mapmorphs
      if (new_base == old_base   && new_axsigs == old_axsigs && new_topsigs == old_topsigs &&
          new_datasortdefsbag == old_datasortdefsbag && new_extaxiomsbag == old_extaxiomsbag)
        Instlemmabase(instlbname, old_base, old_topsigs, old_axsigs, instlbaxnas, old_recdefs,
          instlbmapmorphs, useinaxredp, old_datasortdefsbag, old_extaxiomsbag)
      else
        Instlemmabase(concat_name(a_name, instlbname),
                      new_base, new_topsigs, new_axsigs,
                      instlbaxnas, new_recdefs, instlbmapmorphs:::List(Mmorphism(morph)),
                      useinaxredp, new_datasortdefsbag, new_extaxiomsbag)
    }

  /**
   * Mapping counterpart of apply_morphism. It uses the generic spec's variables for recursive
   * definitions and datasort definitions, and the sort map for extensionality axioms.
   */
  def apply_mapping(a_name: String, mapp: Mapping, gspec: Spec, avars: List[Xov]) = {
      val spvars = gspec.specvars

      val old_base = instlbbase

      val new_base = old_base.apply_mapping_lemmabase(mapp, gspec, avars)
      val old_axsigs = instlbaxsigs
      val new_axsigs = old_axsigs.map( old_sig => old_sig.apply_mapping(mapp, avars))
      val old_topsigs = instlbtopsigs
      val new_topsigs = old_topsigs.map(old_topsig => old_topsig.apply_mapping_topsig(mapp,avars))

      val old_recdefs = instlbrecdefs
      // flatMap because mapping one recursive definition can produce zero or several definitions.
      val new_recdefs = old_recdefs.flatMap(_.apply_mapping(mapp, spvars, avars))

      val old_datasortdefsbag = instlbdatasortdefsbag
      val new_datasortdefsbag = if (old_datasortdefsbag.isEmpty) old_datasortdefsbag
        else
          // If mapping the datasort definitions fails, the instance ends up with no datasort
          // definitions instead of failing.
          Basicfuns.orl( Some(MorphismFct.apply_mapping_datasortdefs(
                               old_datasortdefsbag.get, mapp, spvars, avars)),
                         None)
      val old_extaxiomsbag = instlbextaxiomsbag
      val new_extaxiomsbag = if (old_extaxiomsbag.isEmpty) old_extaxiomsbag
        else Some(MorphismFct.apply_mapping_extaxioms(
                             old_extaxiomsbag.get, mapp.sortmap))

      // As with morphisms, an unchanged result keeps the old name and history. A changed result is
      // renamed and records the Mmapping.
      if (new_base == old_base && new_axsigs == old_axsigs && new_topsigs ==old_topsigs &&
          new_datasortdefsbag == old_datasortdefsbag && new_extaxiomsbag == old_extaxiomsbag)
        Instlemmabase(instlbname, old_base, old_topsigs, old_axsigs, instlbaxnas, old_recdefs,
          instlbmapmorphs, useinaxredp, old_datasortdefsbag, old_extaxiomsbag)
      else
        Instlemmabase(concat_name(a_name, this.instlbname),
                      new_base, new_topsigs, new_axsigs,
                      this.instlbaxnas, new_recdefs, this.instlbmapmorphs:::List(Mmapping(mapp, gspec, avars)),
                      useinaxredp, new_datasortdefsbag, new_extaxiomsbag)
  }

  /**
   * Finds spec spnam in finbases, then the instance whose base equals this base, and returns that
   * instance's name. A missing spec or instance is reported as a fatal internal error naming this
   * instance.
   */
  def correct_instlbname(spnam: String, finbases: List[Speclemmabase]) =
      Basicfuns.orl(
        {
          val ilbs = Primitive.find((spb: Speclemmabase) => spnam==spb.speclbname, finbases).speclbbases
          Primitive.find((ilb: Instlemmabase) => ilb.instlbbase==instlbbase, ilbs).instlbname
        },
        Basicfuns.print_error_anyfail(Prettyprint.lformat("Fatal internal error: Merging removed"+
                                      " subbase ~A[~A] for instantiatedspec", spnam, this.instlbname)))

  /* Applies the mapmorphs of this instance to base and uses the result as
     the lemmabase of the instance. */
  def subst_in_instlemmabase(base: Lemmabase) = {
      // Replays the recorded mappings and morphisms in recording order. Example: [Mmorphism m,
      // Mmapping k] applies m to base first, then k.
      val new_base = instlbmapmorphs.foldLeft(base)(
                     (a_base, mapmorph) => a_base.apply_mapmorph_on_base(mapmorph))
      copy(instlbbase = new_base)
  }

}

// Special set of extensions for instlemmabaselists
trait SpeclemmabaseFctInstlemmabaseList { this:InstlemmabaseList =>

    /**
     * Scans from the head. If an equal instance exists, the one with the strictly shorter name is
     * kept in that position. Otherwise ilb is appended at the end. Example: inserting A when AB is
     * present replaces AB, but inserting AB when A is present changes nothing.
     */
    def insert_instlb(ilb: Instlemmabase): List[Instlemmabase] = {
      if (instlemmabaselist.isEmpty) List(ilb)
      else {
        val carilbs = instlemmabaselist.head
        if (carilbs.instlb_equal(ilb))
          /*An equal instance is already present; the one with the shorter
           name is kept */
          if (ilb.instlbname.length < carilbs.instlbname.length) ilb::instlemmabaselist.tail
          else instlemmabaselist
        else
          carilbs::(InstlemmabaseList.toInstlemmabaseList(instlemmabaselist.tail).insert_instlb(ilb))
      }
    }

    /**
     * Starts from ilbs2 and inserts this list's elements one by one, so ilbs2's order comes first
     * and new instances follow.
     */
    def union_instlbs(ilbs2: List[Instlemmabase]) =
      instlemmabaselist.foldLeft(ilbs2)((x,y) => InstlemmabaseList.toInstlemmabaseList(x).insert_instlb(y))

    /**
     * Inserting into an empty list keeps the first of each set of equal instances, or a later one
     * with a shorter name.
     */
    def rmdups_instlbs = union_instlbs(List())

    /**
     * Deduplication changing the length means duplicates were present, and both name lists are
     * reported. Otherwise the result is true.
     */
    def nodups_ilbs[A](specname: A) = {
      val remilbs = InstlemmabaseList.toInstlemmabaseList(instlemmabaselist).rmdups_instlbs
      if (remilbs.length != instlemmabaselist.length)
        Basicfuns.print_error_anyfail(Prettyprint.lformat("duplicates found for ~A: ~A vs ~A", specname,
                             instlemmabaselist.map(_.instlbname), remilbs.map(_.instlbname)))
      true
    }
}

// Special set of extensions for speclemmabases
trait SpeclemmabaseFctSpeclemmabase { this:Speclemmabase =>

    /**
     * Passes this spec's name to every instance so that each can register its setter rewrites in
     * the shared map.
     */
    def shiftfuns(shiftmap: HashMap[Op,(Expr, List[Expr]) => Option[(Expr,Option[Expr])]]) {
        speclbbases.foreach(_.shiftfuns(speclbname,shiftmap))
    }

    /**
     * Deduplicates after the morphism, because transformed instances may have become equal.
     */
    def ap_morphism(a_name: String, morph: Morphism, avars: List[Xov]) =
       Speclemmabase(speclbname,
                     InstlemmabaseList.toInstlemmabaseList(
                       speclbbases.map(_.apply_morphism(a_name, morph, avars)))
                                .rmdups_instlbs)

    /**
     * Stoperror is rethrown unchanged so that a stop request is not turned into an error report.
     * Any other error is reported with the morphism, this base and the stack trace.
     */
    def apply_morphism(a_name: String, morph: Morphism, avars: List[Xov]) =
        try {
              ap_morphism(a_name, morph, avars)
        } catch {
          case Stoperror =>
            throw Stoperror
          case x =>
            Basicfuns.print_error_anyfail(
              Prettyprint.xformat("The following error occurred while trying to load ~%~\n                                 the lemmabase instance for ~A:~2%~A~2%The morphism:~2%~A~2%~\n                                 The lemmabases are ~2%~A~2%The stacktrace is:~%~A",
                                a_name, x, morph, this,
                                x.getStackTrace().mkString("\n")))
        }

    /**
     * Maps every instance, then removes instances that the mapping made equal.
     */
    def ap_mapping(a_name: String, mapp: Mapping, gspec: Spec, avars: List[Xov]) =
        Speclemmabase(this.speclbname,
                      InstlemmabaseList.toInstlemmabaseList(
                        this.speclbbases.map(_.apply_mapping(a_name, mapp, gspec, avars)))
                          .rmdups_instlbs)

    /**
     * Stoperror passes through unchanged. Other errors are reported with the mapping, this base
     * and the stack trace.
     */
    def apply_mapping(a_name: String, mapp: Mapping, gspec: Spec, avars: List[Xov]) =
        try {
            ap_mapping(a_name, mapp, gspec, avars)
        } catch {
          case Stoperror =>
             throw Stoperror
          case x =>
            Basicfuns.print_error_anyfail(
              Prettyprint.xformat("The following error occurred while trying to load ~%~\n                        the lemmabase instance for ~A:~2%~A~2%The mapping:~2%~A~2%~\n                        The lemmabases are ~2%~A~2%The stacktrace is:~%~A",
                       a_name, x, mapp, this,
                       x.getStackTrace().mkString("\n")))
        }

    /**
     * Only the spec named spec_name is changed. Each of its instances receives base transformed by
     * that instance's own recorded mappings and morphisms, and other specs are returned as they
     * are.
     */
    def subst_in_speclemmabase[A](
                spec_with_simprules: A,spec_name: String,base: Lemmabase) =
      if (spec_name == speclbname)
         Speclemmabase(spec_name, speclbbases.map(
                                  _.subst_in_instlemmabase(base)))
      else this

}
