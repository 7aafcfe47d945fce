/*
 * Builds a DataASMRefinementSpec6 from a 26-slot field array. In this layout the Csignature and a
 * declaration list are stored directly and pass through unchanged. convertLoad pairs the slot
 * count with a function that casts each slot by position and derives the directly available
 * submachines from the spec list.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.parser.Machine
import kiv.signature.{Csignature, Signature}

object DataASMRefinementSpec5 {
  /**
   * The 26 matches indices 0 to 25. Slot 7 holds a whole Csignature rather than a variable comment
   * list. From slot 14 on, each field sits one index above the 25-slot layout, because the
   * declaration list takes slot 14.
   */
  def convertLoad(): (Int, (Array[Any]) => Any) = (26, (fields) => {
    val specname = fields(0).asInstanceOf[String]
    val exportspec = fields(1).asInstanceOf[DataASMSpec7]
    val importspec = fields(2).asInstanceOf[DataASMSpec7]
    val procmapping = fields(3).asInstanceOf[List[ProcOrProgMapping]]
    val abstraction = fields(4).asInstanceOf[Expr]
    val internalequivalence = fields(5).asInstanceOf[Option[Expr]]
    val crashrestriction = fields(6).asInstanceOf[Option[Expr]]
    val csignature = fields(7).asInstanceOf[Csignature]
    val obligations = fields(8).asInstanceOf[List[Theorem]]
    val theoremlist = fields(9).asInstanceOf[List[Theorem]]
    val contracttheoremlist = fields(10).asInstanceOf[List[ContractTheorem]]
    val lemmavariantlist = fields(11).asInstanceOf[List[kiv.lemmabase.LemmaVariant]]
    val gentheoremlist = fields(12).asInstanceOf[List[Theorem]]
    val speclist = fields(13).asInstanceOf[List[Spec]]
    val decllist = fields(14).asInstanceOf[List[kiv.prog.Anydeclaration]]
    val annotations = fields(15).asInstanceOf[List[kiv.spec.LabelAssertions2]]
    val labassertions = fields(16).asInstanceOf[List[kiv.spec.LabelRangedAssertions0]]
    val speccomment = fields(17).asInstanceOf[String]
    val specparamsignature = fields(18).asInstanceOf[Signature]
    val specparamaxioms = fields(19).asInstanceOf[List[kiv.proof.Seq]]
    val specparamdecls = fields(20).asInstanceOf[List[kiv.prog.Anydeclaration]]
    val specsignature = fields(21).asInstanceOf[Signature]
    val specgens = fields(22).asInstanceOf[List[Gen]]
    val specaxioms = fields(23).asInstanceOf[List[kiv.proof.Seq]]
    val specdecls = fields(24).asInstanceOf[List[kiv.prog.Anydeclaration]]
    val speclabels = fields(25).asInstanceOf[List[kiv.spec.LabelVars1]]

    // flatMap over the Option from spec2machine keeps only the machines that exist, in spec-list
    // order. This gives the same result as filtering out empties and unwrapping.
    val availablesubmachines_direct : List[Machine] = speclist.flatMap(Machine.spec2machine)

    // decllist fills the argument that the 25-slot conversion leaves as an empty list.
    DataASMRefinementSpec6(specname, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction,
       csignature, obligations, theoremlist, contracttheoremlist, lemmavariantlist,
       gentheoremlist, speclist, availablesubmachines_direct, decllist, annotations, labassertions, speccomment, specparamsignature, specparamaxioms, specparamdecls,
       specsignature, specgens, specaxioms, specdecls, speclabels)
  })
}
