/*
 * Holds an enriched specification's parts as immutable case-class fields and implements the Spec
 * operations over them. Renaming returns a copy whose annotations and label-ranged assertions are
 * also renamed. Base-contract lookup pools the spec's own axioms, theorems and free axioms, then
 * hands them to the general lookup together with the sub-spec list. Preprocessing is handed back
 * to the environment's enriched-spec handler.
 */
package kiv.spec

import kiv.parser.{Location, Machine}
import kiv.printer._
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

case class EnrichedSpec4(override val specname : String,
                         override val speclist : List[Spec],
                         override val availablesubmachines_direct: List[Machine],
                         override val csignature : Csignature,
                         override val cgenlist : List[Cgen],
                         override val axiomlist : List[Theorem],
                         override val theoremlist : List[Theorem],
                         override val rawdecllist: List[Anydeclaration],
                         override val decllist : List[Anydeclaration],
                         override val annotations : List[LabelAssertions2],
                         override val labassertions : List[LabelRangedAssertions0],
                         override val speccomment : String,
                         override val freeaxiomlist : List[Theorem],
                         override val specparamsignature : Signature,
                         override val specparamaxioms : List[Seq],
                         override val specparamdecls : List[Anydeclaration],
                         override val specsignature : Signature,
                         override val specgens : List[Gen],
                         override val specaxioms : List[Seq],
                         override val specdecls: List[Anydeclaration],
                         override val speclabels : List[LabelVars1])
    extends Spec {
  /**
   * Inside copy's argument list, specname still means this object's old name. Each rename call
   * therefore gets the old and new pair; renaming A to B passes A and B.
   */
  override def setSpecname(name : String): Spec =
    copy(specname = name,
         annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
         labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  override def findBaseContract(baseContractName : String, specnameOpt : Option[String],
                                extratheorems : List[Theorem], baseContractNameLocOpt : Option[Location]): Theorem = {
    // The pool is ordered axioms, then theorems, then free axioms, and duplicates are kept.
    val potentialContracts = axiomlist ++ theoremlist ++ freeaxiomlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, speclist, baseContractNameLocOpt)
  }

  /**
   * Identifies this spec as an enriched one to callers.
   */
  override def enrichedspecp: Boolean = true

  /**
   * Passes the container and position through unchanged, along with this spec.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_enrichedspec(container, pos, this)

}
