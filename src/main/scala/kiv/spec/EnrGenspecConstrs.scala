package kiv.spec

import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive.{detunion, detunionmap}
import kiv.util.Typeerror

/**
 * Constructors of enriched and generic specifications, which compute the flattened information
 * (signature, generators, axioms, declarations of the spec and of its parameter) from the specs
 * they are built on.
 */
object EnrGenspecConstrs {

  private val empty_signature = Signature(Nil, Nil, Nil, Nil, Nil)

  private def union_sigs(sigs: List[Signature]): Signature =
    sigs.foldLeft(empty_signature)((s1, s2) => s1.rawsignature_union(s2))

  /**
   * The enrichment of speclist by the signature, generators, axioms, theorems and declarations:
   * its parameter is the union of the parameters of speclist.
   */
  def mkenrichedspec(specname: String, speclist: List[Spec], csignature: Csignature, cgenlist: List[Cgen],
                     axiomlist: List[Theorem], theoremlist: List[Theorem], decllist: List[Anydeclaration],
                     speccomment: String, labassertions: List[LabelRangedAssertions0]): EnrichedSpec4 = {
    val msgs = CheckEnrGenDataspec.check_enrichedspec(speclist, csignature.csigtosig, cgenlist, axiomlist, theoremlist,
                                                      decllist, None, false)
    if (msgs.nonEmpty) throw Typeerror(msgs ::: List(("dynamic type error in mkenrichedspec", None)))
    EnrichedSpec4(specname, speclist, speclist.flatMap(sp => Machine.spec2machine(sp).toList), csignature, cgenlist,
                  axiomlist, theoremlist, decllist, decllist, Nil, labassertions, speccomment, Nil,
                  union_sigs(speclist.map(_.specparamsignature)),
                  detunionmap((sp: Spec) => sp.specparamaxioms, speclist),
                  detunionmap((sp: Spec) => sp.specparamdecls, speclist),
                  union_sigs(speclist.map(_.specsignature) :+ csignature.csigtosig),
                  detunion(detunionmap((sp: Spec) => sp.specgens, speclist), cgenlist.map(_.gen)),
                  detunion(detunionmap((sp: Spec) => sp.specaxioms, speclist), axiomlist.map(_.theoremseq)),
                  detunion(detunionmap((sp: Spec) => sp.specdecls, speclist), decllist),
                  detunionmap((sp: Spec) => sp.speclabels, speclist))
  }

  /**
   * The union of the specs (an enrichment by nothing). With paramp the whole union is a
   * parameter (as the parameter of a generic spec): its parameter part is all of it.
   */
  def mkunionspec(specname: String, speclist: List[Spec], speccomment: String, paramp: Boolean): EnrichedSpec4 = {
    val union = mkenrichedspec(specname, speclist, Csignature(Nil, Nil, Nil, Nil, Nil), Nil, Nil, Nil, Nil, speccomment, Nil)
    if (!paramp) union
    else union.copy(specparamsignature = union.specsignature, specparamaxioms = union.specaxioms,
                    specparamdecls = union.specdecls)
  }
}
