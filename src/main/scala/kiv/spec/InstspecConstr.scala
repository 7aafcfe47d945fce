/*
 * Builds an instantiated specification by putting the actual specs together into one spec and
 * splitting the parameterized spec into its parameter part and its target part. The target axioms,
 * generators and declarations are mapped into the actual signature and added to the actual spec.
 * The parameter parts are mapped the same way and become the conditions the actual specs must
 * satisfy. All mapping runs with the actual signature as the current global signature.
 */
package kiv.spec

import kiv.lemmabase.{Gengoal, Seqgoal}
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{GlobalSig, Signature}
import kiv.util.Primitive.{detunion, detunionmap}

/**
 * The constructor of instantiated specifications "instantiate parameterizedspec with
 * actualspeclist by mapping" (with the parameter specs paramspeclist of the result).
 */
object InstspecConstr {

  private val empty_signature = Signature(Nil, Nil, Nil, Nil, Nil)

  /**
   * Folds from the empty signature, so an empty list yields an empty signature.
   */
  private def union_sigs(sigs: List[Signature]): Signature =
    sigs.foldLeft(empty_signature)((s1, s2) => s1.rawsignature_union(s2))

  /**
   * The parameterized spec's own part (signature, axioms, generators, declarations without its
   * parameter) is mapped into the actual specs and added to them; the mapped parameter axioms,
   * generators and declarations are the conditions the actual specs must satisfy.
   */
  def mkinstantiatedspec(specname: String, paramspeclist: List[Spec], parameterizedspec: Spec,
                         actualspeclist: List[Spec], mapping: Mapping, speccomment: String): InstantiatedSpec5 = {
    // A single actual spec is used as it is; several are joined into one unnamed union spec.
    val aspec = if (actualspeclist.length == 1) actualspeclist.head
                else EnrGenspecConstrs.mkunionspec("", actualspeclist, "", false)
    val gspec = parameterizedspec
    val gvars = gspec.specvars
    val asig = aspec.specsignature
    val avars = asig.varlist
    GlobalSig.withCurrentSig(asig) {
      val paramaxioms = gspec.specparamaxioms
      val targetaxioms = gspec.specaxioms.filterNot(paramaxioms.contains)
      // A generator counts as a parameter generator if one of its sorts is a parameter sort; it is
      // collected once for each such sort.
      val paramgens = gspec.specparamsignature.sortlist.flatMap(so => gspec.specgens.filter(_.gensortlist.exists(_.sorts_of_type.contains(so))))
      val targetgens = gspec.specgens.filterNot(paramgens.contains)
      val paramdecls = gspec.specparamdecls
      val targetdecls = gspec.specdecls.filterNot(paramdecls.contains)

      val mappedaxioms: List[Seq] = targetaxioms.flatMap(_.apply_mapping_axiom(mapping, gvars, avars))
      val mappedgengoals = targetgens.map(_.apply_mapping_gen(mapping, gspec, avars))
      val mappedgens: List[Gen] = mappedgengoals.collect { case Gengoal(g) => g }
      // A mapped generator gives either a generator or a sequent; the sequents are added to the
      // mapped axioms.
      val genaxioms: List[Seq] = mappedgengoals.collect { case Seqgoal(s) => s }
      val mappeddecls: List[Anydeclaration] = targetdecls.map(_.apply_mapping(mapping, gvars, avars))
      val export_conditions: List[Seq] =
        // Conditions that are already axioms of the actual spec are dropped, because the actual
        // spec satisfies them.
        paramaxioms.flatMap(_.apply_mapping_proofobl(mapping, gvars, avars)).filterNot(aspec.specaxioms.contains)
      val gen_conditions = paramgens.map(_.apply_mapping_gen(mapping, gspec, avars))
      val decl_conditions = paramdecls.map(_.apply_mapping(mapping, gvars, avars)).filterNot(aspec.specdecls.contains)
      // Holds the symbols of the parameterized spec that are not in its parameter signature,
      // before they are mapped.
      val targetsig = gspec.specsignature.rawsignature_difference(gspec.specparamsignature)

      // The flattened signature is the actual signature plus the mapped target symbols, and the
      // annotations start empty.
      InstantiatedSpec5(specname, paramspeclist, parameterizedspec, actualspeclist,
                        parameterizedspec.availablesubmachines_direct, mapping, speccomment,
                        union_sigs(paramspeclist.map(_.specsignature)),
                        detunionmap((sp: Spec) => sp.specaxioms, paramspeclist),
                        detunionmap((sp: Spec) => sp.specdecls, paramspeclist),
                        mappedaxioms ::: genaxioms, mappedgens, mappeddecls,
                        export_conditions, gen_conditions, decl_conditions, avars,
                        asig.rawsignature_union(targetsig.apply_mapping(mapping, avars)),
                        detunion(aspec.specgens, mappedgens),
                        detunion(aspec.specaxioms, mappedaxioms ::: genaxioms),
                        detunion(aspec.specdecls, mappeddecls),
                        detunionmap((sp: Spec) => sp.speclabels, actualspeclist),
                        Nil)
    }
  }
}
