package kiv.spec

import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.signature.{Csignature, Signature}
import kiv.expr.Expr
import kiv.proof.Seq
import kiv.parser.Machine

//In particular actionmapping_elem is a list of abstract prog with a concrete prog
// actionmapping is the list of all those
//each localabstraction elem of localabstractions has a list of LabelRange objects and a expr describing how
// to transition from the lower automaton to the upper one
// each labelrange denotes a segment of actions,
// optabstraction is the same as localabstraction we just have it for top level machines which do not abstract other automatons
// but match with another one.
case class AutomatonRefinement2(override val specname : String,
                                val exportautspec : Spec,
                                val importautspec : Spec,
                                 override val speclist : List[Spec],
                                 override val availablesubmachines_direct : List[Machine],
                                 override val speccomment: String,
                                 override val csignature : Csignature,
                                 override val cgenlist : List[Cgen],
                                 override val axiomlist : List[Theorem],
                                 override val theoremlist : List[Theorem],
                                 val optabstraction : Option[Expr],
                                 val localabstractions : List[(List[LabelRange] , Expr)],
                                 val actionmapping : List[(Expr, List[Expr])],
                                 override val obligations : List[Theorem],
                                 val theoremsfromobligations : List[Theorem],
                                 override val freeaxiomlist : List[Theorem],
                                 override val genaxiomlist : List[Theorem],
                                 override val specparamsignature : Signature,
                                 override val specparamaxioms : List[Seq],
                                 override val specparamdecls : List[Anydeclaration],
                                 override val specsignature : Signature,
                                 override val specgens : List[Gen],
                                 override val specaxioms : List[Seq],
                                 override val specdecls : List[Anydeclaration],
                                 override val speclabels : List[LabelVars1],
                                 override val annotations : List[LabelAssertions2]) extends Spec {
  /**
   * Returns a renamed copy and leaves this instance unchanged. The annotations are passed through
   * the renaming with both the old and the new name, so they follow the spec to its new name
   * rather than keeping the old one.
   */
  override def setSpecname(name: String): Spec =
    // Inside copy, specname still means this instance's current name, so this call gets the old
    // name first and the new name second.
    copy(specname = name,
      annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
  /**
   * This flag is how callers that hold a Spec recognise an automaton refinement.
   */
  override def automatonrefinementp: Boolean = true
  /**
   * Printing is routed to the printer environment's automaton-refinement handler.
   */
  override def prep(container : Any, pos : Int, pe : kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_automatonrefinement(container,pos,this)
}
