/*
 * Specification built from a data ASM reduction: reductions come from reductionspec, while nearly
 * every theorem, axiom, signature and declaration member is taken from the reduced machine
 * reduceddataasm. Spec axioms are the one merged member, combining the base machine's axioms with
 * the reduced machine's. Renaming the spec also rewrites the spec name inside its annotation and
 * assertion labels.
 */
package kiv.spec

import kiv.dataasm.{Reduction, Renaming}
import kiv.expr.Xov
import kiv.parser.Machine
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, ContractRestatement, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive

case class ReducedDataASMSpec(override val specname: String,
                              reductionspec: DataASMReductionSpec6,
                              override val varcommentlist: List[(Xov, String)],
                              reduceddataasm: DataASMSpec7,
                              dataasmtype: DataASMType,
                              options: List[DataASMReductionOption],
                              contractRestatements: List[ContractRestatement],
                              override val annotations: List[LabelAssertions2],
                              override val labassertions: List[LabelRangedAssertions0],
                              override val speclabels: List[LabelVars1]) extends Spec with Renaming.RenamingReducedASM {

  /**
   * Annotations and labelled assertions carry the spec name in their labels, so they are renamed from the old
   * name to the new one along with it.
   */
  override def setSpecname(name: String): Spec = copy(specname=name, annotations=SpecAssertions.rename_spec_labassertions(annotations, specname, name),
    labassertions=SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  /**
   * Kind test: this spec kind always answers true.
   */
  override def reduceddataasmspecp: Boolean = true

  /**
   * Printing dispatches to the Prepenv method for reduced data ASM specs, handing over this spec
   * itself.
   */
  override def prep (container:Any, pos: Int, pe:Prepenv): Prepobj =  pe.prep_reduceddataasmspec(container, pos,this)

  /**
   * Reductions come from the reduction spec, not from the reduced machine; submachines come from
   * the reduced machine.
   */
  override def aggregatedASMReductions : List[Reduction] = reductionspec.aggregatedASMReductions
  override def availablesubmachines_direct : List[Machine] = reduceddataasm.availablesubmachines_direct

  /**
   * The reduced machine's proof obligations, the theorems derived from them, its declarations and its signature are
   * this specification's (they become the theorems and axioms of its unit).
   */
  override def obligations: List[Theorem] = reduceddataasm.obligations
  override def derivedtheoremlist: List[DerivedTheorem] = reduceddataasm.derivedtheoremlist
  override def decllist: List[Anydeclaration] = reduceddataasm.decllist
  override def csignature: Csignature = reduceddataasm.csignature

  /**
   * These are vals, so they are read from reduceddataasm once when the instance is built; a copy
   * made by setSpecname reads them again from the same machine.
   */
  override val axiomlist: List[Theorem] = reduceddataasm.axiomlist
  override val freeaxiomlist: List[Theorem] = reduceddataasm.freeaxiomlist
  override val genaxiomlist: List[Theorem] = reduceddataasm.genaxiomlist
  override val gentheoremlist: List[Theorem] = reduceddataasm.gentheoremlist

  /**
   * The base machine is the one inside the reduction spec; its axioms are passed to
   * Primitive.detunion first and the reduced machine's second.
   */
  override val specaxioms: List[Seq] = {
    val basedataasm = reductionspec.dataasm
    Primitive.detunion(basedataasm.specaxioms, reduceddataasm.specaxioms)
  }
  /**
   * Unlike the axioms, generators, signatures and declarations come only from the reduced machine.
   */
  override val specgens: List[Gen] = reduceddataasm.specgens
  override val specsignature: Signature = reduceddataasm.specsignature
  override val specparamsignature: Signature = reduceddataasm.specparamsignature
  override val specparamdecls: List[Anydeclaration] = reduceddataasm.specparamdecls
  override val specparamaxioms: List[Seq] = reduceddataasm.specparamaxioms
  override val specdecls: List[Anydeclaration] = reduceddataasm.specdecls

}
