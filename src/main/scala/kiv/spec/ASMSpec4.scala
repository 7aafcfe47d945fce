/*
 * Holds an ASM specification as an immutable record of its name, procedures, component specs,
 * signatures, state variables, predicates, declarations and labelled assertions, implementing Spec
 * through its constructor fields. Renaming goes through setSpecname, which copies the record and
 * rewrites the label assertions to follow the new name.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, Proc, SpecAssertions}
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq

import kiv.signature.{Csignature, Signature}

case class ASMSpec4  (override val specname : String,
                      override val asmproc : Proc,
                      override val speclist : List[Spec],
                      override val availablesubmachines_direct:List[Machine], //redundant. the machines mentioned in speclist
                      override val csignature : Csignature,
                      override val inputvarlist : List[Xov],
                      override val state : List[Xov],
                      override val initpred : Expr,
                      override val finalpred : Expr,
                      override val asmruleproc : Proc,
                      override val rawdecllist : List[Anydeclaration],
                      override val decllist : List[Anydeclaration],
                      override val annotations : List[LabelAssertions2],
                      override val labassertions : List[LabelRangedAssertions0],
                      override val speccomment : String,
                      override val specparamsignature : Signature,
                      override val specparamaxioms : List[Seq],
                      override val specparamdecls : List[Anydeclaration],
                      override val specsignature: Signature,
                      override val specgens : List[Gen],
                      override val specaxioms : List[Seq],
                      override val specdecls : List[Anydeclaration],
                      override val speclabels : List[LabelVars1])
  extends Spec {
  /**
   * The rename helpers get the old name from the specname field and the new one from the
   * parameter, because copy has not yet replaced the field while its arguments are evaluated. All
   * other fields, including speclist and the derived submachines, carry over unchanged.
   */
  override def setSpecname(name : String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
    labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  override def asmspecp: Boolean = true
  /**
   * Hands printing preparation to the Prepenv's ASM-specific method, passing this record with its
   * container and position.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_asmspec(container, pos, this)
}
