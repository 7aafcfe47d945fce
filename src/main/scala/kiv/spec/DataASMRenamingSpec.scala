/*
 * Represents a DataASM specification made by renaming. It records the base spec, the ASM before
 * and after renaming, the state variable renaming and the map of ASM names. It answers every
 * content query shown here by delegating to renamedASM: axioms, signatures, declarations, labels,
 * reductions and submachines. None of these overridden members read originalASM, stateRenaming or
 * asmNameRenaming.
 */
package kiv.spec

import kiv.dataasm.{Reduction, Renaming}
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
  * Specification of a renamed DataASM; its contents are taken from the renamed ASM.
  */
case class DataASMRenamingSpec(override val specname: String,
                        val basespec : Spec,
                        val originalASM: DataASMSpec7,
                        val renamedASM: DataASMSpec7,
                        val stateRenaming: List[Varren],
                        val asmNameRenaming: Map[Symbol, Symbol]) extends Spec with Renaming.RenamingRenamedASM {
  /**
   * Returns true, so the type predicate reports this spec as a DataASM renaming spec.
   */
  override def dataasmrenamingspecp = true
  /**
   * Printing goes to the renaming-specific routine of the print environment, which receives this
   * spec.
   */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_dataasmrenamingspec(container, pos, this)
  /**
   * copy changes only the name; all contents still come from the same renamedASM.
   */
  override def setSpecname(name: String): Spec = copy(specname=name)

  /**
   * These vals are evaluated once at construction from renamedASM. A copy re-evaluates them
   * against its own renamedASM.
   */
  override val axiomlist = renamedASM.axiomlist
  override val freeaxiomlist = renamedASM.freeaxiomlist
  override val genaxiomlist = renamedASM.genaxiomlist
  override val gentheoremlist= renamedASM.gentheoremlist

  override val specaxioms: List[Seq] = renamedASM.specaxioms
  override val specgens: List[Gen] = renamedASM.specgens
  override val csignature: Csignature = renamedASM.csignature
  override val specsignature: Signature = renamedASM.specsignature
  override val specparamsignature: Signature = renamedASM.specparamsignature

  override val specparamdecls : List[Anydeclaration] = renamedASM.specparamdecls
  override val specparamaxioms: List[Seq] = renamedASM.specparamaxioms
  override val specdecls: List[Anydeclaration] = renamedASM.specdecls
  override val annotations: List[LabelAssertions2] = renamedASM.annotations
  override val labassertions: List[LabelRangedAssertions0] = renamedASM.labassertions
  override val speclabels: List[LabelVars1] = renamedASM.speclabels

  /**
   * Being defs, reductions and submachines are read from renamedASM on each call rather than
   * stored.
   */
  override def aggregatedASMReductions: List[Reduction] = renamedASM.aggregatedASMReductions

  override def availablesubmachines_direct = renamedASM.availablesubmachines_direct

}
