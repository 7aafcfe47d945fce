/*
 * Holds a refinement between an export and an import data ASM, with a procedure mapping, an
 * abstraction relation and optional internal-equivalence and crash-restriction expressions.
 * Renaming keeps the label assertions in step with the new name, printing goes to the printer
 * environment, and base-contract lookup collects local obligations and theorems before calling the
 * inherited overload.
 */
package kiv.spec

import kiv.parser._

import kiv.proof.Seq

import kiv.printer.Prepenv

import kiv.printer.Prepobj

import kiv.expr._

import kiv.prog.Anydeclaration

import kiv.prog.SpecAssertions.rename_spec_labassertions

import kiv.prog.SpecAssertions.rename_spec_labelrangedassertions

import kiv.signature._

import kiv.lemmabase.LemmaVariant

case class DataASMRefinementSpec6(override val specname : String, override val exportspec : DataASMSpec7, override val importspec : DataASMSpec7, procmapping : List[ProcOrProgMapping], override val abstraction : Expr, internalequivalence : Option[Expr], 
                                  crashrestriction : Option[Expr], override val csignature : Csignature, override val obligations : List[Theorem], override val theoremlist : List[Theorem], override val contracttheoremlist : List[ContractTheorem],   override val lemmavariantlist : List[LemmaVariant],
                                  override val gentheoremlist : List[Theorem], override val speclist : List[Spec], override val availablesubmachines_direct : List[Machine], override val decllist : List[Anydeclaration], override val annotations : List[LabelAssertions2], override val labassertions : List[LabelRangedAssertions0], override val speccomment : String,
                                  override val specparamsignature : Signature, override val specparamaxioms :List[Seq], override val specparamdecls : List[Anydeclaration], override val specsignature : Signature,  override val specgens : List[Gen], override val specaxioms : List[Seq], override val specdecls : List[Anydeclaration], 
                                  override val speclabels : List[LabelVars1])             
  extends Spec {

  /**
   * Variable comments come only from the combined signature csignature.
   */
  override def varcommentlist : List[(Xov,String)] = csignature.varcommentlist

    // Inside the copy arguments specname still reads the current name, so both assertion lists are
    // renamed from the old name to the new one.
    override def setSpecname(name : String) : Spec = copy(specname=name, 
    annotations=rename_spec_labassertions(annotations, specname, name), 
      labassertions=rename_spec_labelrangedassertions(labassertions, specname, name)) 
    // Dispatches to the refinement-specific printing routine, passing container and position
    // through unchanged.
    override def prep (container:Any,pos:Int,pe : Prepenv) : Prepobj = pe.prep_dataasmrefinementspec(container,pos,this)

  override def dataasmrefinementspecp = true

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem = 
    {
      // Candidate contracts are the proof obligations followed by the ordinary theorems.
      val potentialContracts = obligations ++ theoremlist
      // The specs searched are the export spec, then the import spec, then the listed subspecs;
      // extra theorems and the optional location are passed through.
      findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, exportspec::importspec::speclist, baseContractNameLocOpt)
    }

}
