package kiv.spec

import kiv.signature.Signature
import kiv.util.Primitive.{detunion, detunionmap}
import kiv.util.Typeerror

/**
 * Constructors of renamed and actualized specifications over their sub specs and morphism: the
 * morphism is checked against the signature it renames and extended to the symbols (of that
 * signature) whose types change, then applied to the flattened parts.
 */
object RenActspecConstrs {

  private def extended(mo: Morphism, sig: Signature): Morphism = {
    val (mo1, errs) = CheckRenActspec.check_morphism_and_extend_domain(mo, sig, mo.symrenlist, sig.varlist, None)
    if (errs.nonEmpty) throw Typeerror(errs.map(e => (e, None)))
    mo1
  }

  /** rename renspec by morphism: all parts of renspec renamed */
  def mkrenamedspec(specname: String, renspec: Spec, morphism: Morphism, speccomment: String): RenamedSpec5 = {
    val sp = renspec
    val mo = extended(morphism, sp.specsignature)
    RenamedSpec5(specname, sp, sp.availablesubmachines_direct, mo, speccomment,
      sp.specparamsignature.apply_morphism(mo, sp.specparamsignature.varlist), sp.specparamaxioms.map(_.apply_morphism(mo)),
      sp.specparamdecls.map(_.ap_morphism(mo)), sp.specsignature.apply_morphism(mo, sp.specsignature.varlist),
      sp.specgens.map(_.ap_morphism(mo)), sp.specaxioms.map(_.apply_morphism(mo)), sp.specdecls.map(_.ap_morphism(mo)),
      sp.speclabels, sp.annotations)
  }

  /** actualize gs with actuals by morphism: the renamed parts of gs added to those of actuals */
  def mkactualizedspec(specname: String, gs: Spec, actuals: List[Spec], morphism: Morphism, speccomment: String): ActualizedSpec5 = {
    val mo = extended(morphism, gs.specsignature)
    val asig = actuals.map(_.specsignature).foldLeft(Signature(Nil, Nil, Nil, Nil, Nil))(_ rawsignature_union _)
    val params = actuals.map(_.specparamsignature).foldLeft(Signature(Nil, Nil, Nil, Nil, Nil))(_ rawsignature_union _)
    ActualizedSpec5(specname, gs, actuals, gs.availablesubmachines_direct, mo, speccomment,
      params, detunionmap((a: Spec) => a.specparamaxioms, actuals), detunionmap((a: Spec) => a.specparamdecls, actuals),
      asig.rawsignature_union(gs.specsignature.apply_morphism(mo, gs.specsignature.varlist)),
      detunion(detunionmap((a: Spec) => a.specgens, actuals), gs.specgens.map(_.ap_morphism(mo))),
      detunion(detunionmap((a: Spec) => a.specaxioms, actuals), gs.specaxioms.map(_.apply_morphism(mo))),
      detunion(detunionmap((a: Spec) => a.specdecls, actuals), gs.specdecls.map(_.ap_morphism(mo))),
      detunion(detunionmap((a: Spec) => a.speclabels, actuals), gs.speclabels), Nil)
  }
}
