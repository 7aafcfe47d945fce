/*
 * Derives datatype and signature data of a specification from its kind. sizefctlist, lessprdlist
 * and specvarlist exist only for basic data, generic data and complex specs and throw Typeerror
 * otherwise. genlist builds the free generation of a datatype spec from its constructor
 * definitions. freeselectors and specnoethpreds match on the concrete spec class and recurse into
 * component specs, merging results with union helpers and renaming through morphisms where a spec
 * renames, actualizes or instantiates. A spec class with no case in these matches raises a
 * MatchError.
 */
package kiv.spec

import kiv.expr.Op
import kiv.module.{Isexpr, Isproc}
import kiv.signature.Signature
import kiv.util.Typeerror
import kiv.util.Primitive._
import kiv.util.Destrfuns.destrunion_eq

/**
 * Mixed into Spec. Every member reads the spec's own fields through the self type.
 */
trait SpecFctSpec {

  self: Spec =>

  /* handling of datatypes */

  def sizefctlist =
    // Keeps only the first component of each pair in the list.
    if (basicdataspecp || gendataspecp || complexspecp) fsts(sizefctcommentlist)
    else throw Typeerror(List("sizefctlist undefined on non-dataspecs"))

  def lessprdlist =
    if (basicdataspecp || gendataspecp || complexspecp) fsts(lessprdcommentlist)
    else throw Typeerror(List("lessprdlist undefined on non-dataspecs"))

  def specvarlist =
    if (basicdataspecp || gendataspecp || complexspecp) fsts(varcommentlist)
    else throw Typeerror(List("specvarlist undefined on non-dataspecs"))

  /**
   * Basic, enriched and generic specs take their generations from cgenlist. A basic data or
   * generic data spec with no datasort definitions falls through to the empty list.
   */
  def genlist : List[Gen] =
    if (basicspecp || enrichedspecp || genspecp) cgenlist.map(_.gen)
    /* a datatypespec has a unique generating list, generated freely */
    /* by the constructors of its datasorts.                         */
    else if ((basicdataspecp || gendataspecp) && datasortdeflist.nonEmpty)
      // One free Gen over the sorts of all datasort definitions. Constructors without selectors
      // fill the first operation list, constructors with selectors fill the second, and the flag
      // is true. Example: constructors nil (no selectors) and cons (with selectors) give [nil] and
      // [cons].
      List(Gen(datasortdeflist.map(_.polysort),
               FlatMap((datasortdef: Datasortdef) =>
                         FlatMap((cdef: Constructordef) =>
                                   if (cdef.selectorlist.isEmpty) List(cdef.constructorop) else Nil,
                                 datasortdef.constructordeflist),
                       datasortdeflist),
               FlatMap((datasortdef: Datasortdef) =>
                         FlatMap((cdef: Constructordef) =>
                                   if (cdef.selectorlist.isEmpty) Nil else List(cdef.constructorop: Op),
                                 datasortdef.constructordeflist),
                       datasortdeflist),
               true))
    else if (complexspecp && datasortdeflist.nonEmpty)
      // Same construction as above, except that the cgenlist generations of the complex spec are
      // appended after the datatype Gen.
      List(Gen(datasortdeflist.map(_.polysort),
               FlatMap((datasortdef: Datasortdef) =>
                         FlatMap((cdef: Constructordef) =>
                                   if (cdef.selectorlist.isEmpty) List(cdef.constructorop) else Nil,
                                 datasortdef.constructordeflist),
                       datasortdeflist),
               FlatMap((datasortdef: Datasortdef) =>
                         FlatMap((cdef: Constructordef) =>
                                   if (cdef.selectorlist.isEmpty) Nil else List(cdef.constructorop: Op),
                                 datasortdef.constructordeflist),
                       datasortdeflist),
               true)) ::: cgenlist.map(_.gen)
    else List()

  /**
   * Most kinds convert their csignature. A rule spec builds a signature holding only its rule
   * operations and its variables, with the other three lists empty. Any other kind throws
   * Typeerror.
   */
  def signature =
    if (basicspecp || enrichedspecp || genspecp || asmspecp || dataasmspecp ||
        complexspecp || automatonrefinementp) csignature.csigtosig
    else if (rulespecp)
      Signature(List(), fsts(ruleopcommentlist),
                List(), fsts(varcommentlist), List())
    else throw Typeerror(List("selector signature undefined on this spec"))

  /**
   * Basic specs are never generic and generic specs always are. Every other kind is generic
   * exactly when it has parameter sorts.
   */
  def generic =
    if (basicspecp) false
    else if (genspecp) true
    else specparamsorts.nonEmpty

  /**
   * Built bottom-up: each case unions the selectors of its component specs, and data and complex
   * specs also add those of each datasort definition. Basic specs contribute none.
   */
  def freeselectors : List[Op] = self match {
    case _ : BasicSpec3 => List()
    case s : GenSpec4 =>
      detunionmap_eq((x: Spec) => x.freeselectors, s.usedspeclist)
    case s : EnrichedSpec4 =>
      detunionmap_eq((x: Spec) => x.freeselectors, s.speclist)
    // The parameterized spec's selectors are renamed by the morphism before being unioned with
    // those of the actual specs.
    case s : ActualizedSpec5 =>
      destrunion_eq(detunionmap_eq((x: Spec) => x.freeselectors, s.actualspeclist),
                    for (fct <- s.parameterizedspec.freeselectors) yield
                      fct.ap_morphism_op(s.morphism))
    case s : RenamedSpec5 =>
      for (fct <- s.renspec.freeselectors) yield fct.ap_morphism_op(s.morphism)
    case s : GendataSpec5 =>
      destrunion_eq(destrunion_eq(s.parameterspec.freeselectors,
                                  detunionmap_eq((x: Spec) => x.freeselectors, s.usedspeclist)),
                    detunionmap_eq((x: Datasortdef) => x.freeselectors_alldatasortdef, s.datasortdeflist))
    case s : BasicdataSpec4 =>
      destrunion_eq(detunionmap_eq((x: Spec) => x.freeselectors, s.usedspeclist),
                    detunionmap_eq((x: Datasortdef) => x.freeselectors_alldatasortdef, s.datasortdeflist))
    // Only selectors of the parameterized spec that do not come from its parameter specs are
    // renamed through the mapping. A selector absent from opmap defaults to Isexpr of its
    // toInstOp.
    case s : InstantiatedSpec5 =>
      val mappedtargetsels = {
        val targetsels =
          detdifference_eq(s.parameterizedspec.freeselectors,
                           detunionmap_eq((x: Spec) => x.freeselectors, s.parameterspeclist))
        targetsels.flatMap(fct => {
          val mappedops = s.mapping.opmap.getOrElse(fct, List(Isexpr(fct.toInstOp)))
          // only mapped operations that keep their type remain selectors
          mappedops.flatMap {
            case Isexpr(e) => if (e.opp && e.rawop.typ == e.typ) List(e.rawop) else Nil
            case Isproc(_) => Nil
          }
        })
      }
      // The actual specs' own selectors are added to the renamed ones.
      destrunion_eq(detunionmap_eq((x: Spec) => x.freeselectors, s.actualspeclist), mappedtargetsels)
    case s : ASMSpec4 =>
      detunionmap_eq((x: Spec) => x.freeselectors, s.speclist)
    case s : DataASMSpec7 =>
      detunionmap_eq((x: Spec) => x.freeselectors, s.speclist)
    case s : AutomatonSpec9 =>
      s.automatonstepspec.freeselectors
    case s : AutomatonProofs =>
      s.basespec.freeselectors
    case _ : AutomatonRefinement2 =>
      detunionmap_eq((x: Spec) => x.freeselectors, speclist)
    case _ : DataASMRefinementSpec6 =>
      detunionmap_eq((x: Spec) => x.freeselectors, speclist)
    case s : DataASMReductionSpec6 =>
      s.basespec.freeselectors
    case s : ReducedDataASMSpec =>
      s.reduceddataasm.freeselectors
    case s : DataASMRenamingSpec =>
      s.renamedASM.freeselectors
    case s : RuleSpec5 =>
      detunionmap_eq((x: Spec) => x.freeselectors, s.speclist)
    case s : ComplexSpec4 =>
      destrunion_eq(destrunion_eq(detunionmap_eq((x: Spec) => x.freeselectors, s.parameterspeclist),
                                  detunionmap_eq((x: Spec) => x.freeselectors, fsts(s.extintusedspeclist))),
                    detunionmap_eq((x: Datasortdef) => x.freeselectors_alldatasortdef, s.datasortdeflist))
  }


  /**
   * Folds detunion_eq over the component specs. Data and complex specs start from their own
   * lessprdlist, the rest from Nil or from a parameter spec's predicates. Renaming and actualizing
   * kinds map predicates through a morphism.
   */
  def specnoethpreds: List[Op] = self match {
    case _ : BasicSpec3 => Nil
    case s : GenSpec4 =>
      // Starts from the parameter spec's predicates, then adds each used spec's predicates in list
      // order.
      s.usedspeclist.foldLeft(s.parameterspec.specnoethpreds)((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : EnrichedSpec4 =>
      s.speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : ActualizedSpec5 =>
      val initpreds = for (p <- s.parameterizedspec.specnoethpreds) yield p.ap_morphism_op(s.morphism)
      s.actualspeclist.foldLeft(initpreds)((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : RenamedSpec5 =>
      for (p <- s.renspec.specnoethpreds) yield p.ap_morphism_op(s.morphism)
    case s : GendataSpec5 =>
      // Merges the spec's own lessprdlist with the parameter spec's predicates first, then adds
      // each used spec's predicates.
      s.usedspeclist.foldLeft(detunion_eq(lessprdlist, s.parameterspec.specnoethpreds))((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : ComplexSpec4 =>
      (s.parameterspeclist ::: intusedspeclist).foldLeft(lessprdlist)((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : BasicdataSpec4 =>
      s.usedspeclist.foldLeft(lessprdlist)((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : InstantiatedSpec5 =>
      // The morphism is built from the mapping's symbol renaming list. Predicates coming from the
      // parameter specs are removed before the rest are renamed.
      val mo = new Morphism(s.mapping.symrenlist)
      // parameterspeclist is this spec's own member.
      val initpreds = for (p <- detdifference_eq(s.parameterizedspec.specnoethpreds,
                                                 FlatMap((x: Spec) => x.specnoethpreds, parameterspeclist)))
        yield p.ap_morphism_op(mo)
      s.actualspeclist.foldLeft(initpreds)((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : ASMSpec4 =>
      s.speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : DataASMSpec7 =>
      s.speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : AutomatonSpec9 =>
      s.automatonstepspec.specnoethpreds
    case s : AutomatonProofs =>
      s.basespec.specnoethpreds
    // The case binds no variable, so the fold runs over this spec's own speclist.
    case _ : AutomatonRefinement2 =>
      speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case _ : DataASMRefinementSpec6 =>
      speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
    case s : DataASMReductionSpec6 =>
      s.basespec.specnoethpreds
    case s : ReducedDataASMSpec =>
      s.reduceddataasm.specnoethpreds
    case s : DataASMRenamingSpec =>
      s.renamedASM.specnoethpreds
    case s : RuleSpec5 =>
      s.speclist.foldLeft(Nil: List[Op])((res, spec) => detunion_eq(res, spec.specnoethpreds))
  }
}
