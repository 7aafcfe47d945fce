/*
 * Holds the parts of a generic specification and implements the Spec operations that depend on
 * them. Renaming returns a copy whose label assertions are rewritten to the new name. Printing
 * goes through the Prepenv generic-spec hook. Base contract lookup searches this spec's own
 * axioms, theorems and free axioms together with the parameter and used specifications.
 */
package kiv.spec

import kiv.prog.SpecAssertions.{rename_spec_labassertions, rename_spec_labelrangedassertions}
import kiv.parser.{Location, Machine}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.proof.Seq
import kiv.signature._

/* Case class for generic specifications.
 
 Fields:
 specname: Specification name
 parameterspec: the parameter specification
 usedspeclist: the used specifications
 csignature: specification signature
 cgenlist: generated sorts
 axiomlist: axioms of the spec
 theoremlist: theorems of the spec
 freeaxiomlist: free axioms of the spec
 */

case class GenSpec4(override val specname: String,
                               override val parameterspec: Spec, override val usedspeclist: List[Spec],
                               override val availablesubmachines_direct: List[Machine], override val csignature: Csignature, override val cgenlist: List[Cgen],
                               override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                               override val rawdecllist: List[Anydeclaration], override val decllist: List[Anydeclaration],                                             
                               override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
                               override val speccomment: String, override val freeaxiomlist: List[Theorem],
                               override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                               override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                               override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1])
  extends Spec {

  /**
   * Inside copy, the bare specname still refers to this instance's field, so assertions are
   * renamed from the old name to the new one. For example, renaming "A" to "B" passes "A" and "B"
   * to both rename helpers. The original object is left unchanged.
   */
  override def setSpecname(name: String): Spec = copy(specname=name,
                                       annotations = rename_spec_labassertions(annotations, specname, name),
                                       labassertions = rename_spec_labelrangedassertions(labassertions, specname, name)) 

  override def genspecp = true

  /**
   * Hands this spec to the environment's generic-spec preparation along with the caller's
   * container and position.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_genspec(container, pos, this)

  
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems : List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem = {
    // The candidate list keeps axioms first, then theorems, then free axioms.
    val potentialContracts = axiomlist ++ theoremlist ++ freeaxiomlist
    // Passes the parameter spec ahead of the used specs as the list of further specifications to
    // search, alongside the caller's extra theorems.
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, parameterspec :: usedspeclist, baseContractNameLocOpt) 
  } 
  
}
