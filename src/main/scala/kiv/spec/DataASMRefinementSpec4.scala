/*
 * Builds a DataASMRefinementSpec6 from a 25-slot field array. convertLoad pairs the expected slot
 * count with a function that casts each slot by its position. The function then derives the
 * directly available submachines from the spec list and wraps the variable comments in a
 * Csignature. This layout has no slot for a declaration list, so that argument gets an empty list.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.parser.Machine
import kiv.signature.{Csignature, Signature}

object DataASMRefinementSpec4 {
  /**
   * The 25 matches the indices read, 0 to 24. A shorter array fails with an index exception. A
   * wrong type fails at its cast, but the element types of a List are not checked because of
   * erasure.
   */
  def convertLoad(): (Int, (Array[Any]) => Any) = (25, (fields) => {
    val specname = fields(0).asInstanceOf[String]
    val exportspec = fields(1).asInstanceOf[DataASMSpec7]
    val importspec = fields(2).asInstanceOf[DataASMSpec7]
    val procmapping = fields(3).asInstanceOf[List[ProcOrProgMapping]]
    val abstraction = fields(4).asInstanceOf[Expr]
    val internalequivalence = fields(5).asInstanceOf[Option[Expr]]
    val crashrestriction = fields(6).asInstanceOf[Option[Expr]]
    val varcommentlist = fields(7).asInstanceOf[List[(kiv.expr.Xov, String)]]
    val obligations = fields(8).asInstanceOf[List[Theorem]]
    val theoremlist = fields(9).asInstanceOf[List[Theorem]]
    val contracttheoremlist = fields(10).asInstanceOf[List[ContractTheorem]]
    val lemmavariantlist = fields(11).asInstanceOf[List[kiv.lemmabase.LemmaVariant]]
    val gentheoremlist = fields(12).asInstanceOf[List[Theorem]]
    val speclist = fields(13).asInstanceOf[List[Spec]]
    val annotations = fields(14).asInstanceOf[List[kiv.spec.LabelAssertions2]]
    val labassertions = fields(15).asInstanceOf[List[kiv.spec.LabelRangedAssertions0]]
    val speccomment = fields(16).asInstanceOf[String]
    val specparamsignature = fields(17).asInstanceOf[Signature]
    val specparamaxioms = fields(18).asInstanceOf[List[kiv.proof.Seq]]
    val specparamdecls = fields(19).asInstanceOf[List[kiv.prog.Anydeclaration]]
    val specsignature = fields(20).asInstanceOf[Signature]
    val specgens = fields(21).asInstanceOf[List[Gen]]
    val specaxioms = fields(22).asInstanceOf[List[kiv.proof.Seq]]
    val specdecls = fields(23).asInstanceOf[List[kiv.prog.Anydeclaration]]
    val speclabels = fields(24).asInstanceOf[List[kiv.spec.LabelVars1]]

    // spec2machine yields an Option, and specs that give None are dropped. For example, three
    // specs of which two map to machines give a two-element list, in spec order.
    val availablesubmachines_direct : List[Machine] = speclist.map(s => Machine.spec2machine(s)).filter(!_.isEmpty).map(_.get)

    // Only the variable comment list is filled here; the other four Csignature lists start empty.
    val csignature = new Csignature(List(), List(), List(), varcommentlist, List())

    // The List() after the submachines fills the declaration-list argument.
    DataASMRefinementSpec6(specname, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction,
       csignature, obligations, theoremlist, contracttheoremlist, lemmavariantlist,
       gentheoremlist, speclist, availablesubmachines_direct, List(), annotations, labassertions, speccomment, specparamsignature, specparamaxioms, specparamdecls,
       specsignature, specgens, specaxioms, specdecls, speclabels)
  })
}
