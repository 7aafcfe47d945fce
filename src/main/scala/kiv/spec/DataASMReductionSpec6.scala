/*
 * Defines a specification that layers a data-ASM reduction over a base specification. Axioms,
 * generators, signatures, parameters and declarations come from the base, while the name,
 * machines, obligations, assertions and reduction data are its own. Preparation goes to the
 * Prepenv, and aggregated reductions combine its own list with the base's.
 */
package kiv.spec

import kiv.dataasm.Reduction
import kiv.dataasm.reductions.DataASMAtomsOption
import kiv.expr.Xov
import kiv.parser.Machine
import kiv.printer.Prepenv
import kiv.util.Primitive.detunion
import kiv.prog._

case class DataASMReductionSpec6(
                                  override val specname: String,
                                  basespec: Spec,
                                  override val   availablesubmachines_direct:List[Machine],
                                  override val   varcommentlist:List[(Xov,String)],
                                  dataasm: DataASMSpec7,
                                  inlinecalls: List[Proc],
                                  reductions: List[Reduction],
                                  options: List[DataASMAtomsOption],
                                  override val   obligations:List[Theorem],
                                  override val annotations: List[LabelAssertions2],
                                  override val labassertions: List[LabelRangedAssertions0],
                                  override val speclabels: List[LabelVars1])
  extends Spec {

  /**
   * These vals are read from basespec once, at construction; csignature below is a def, so it is
   * read from basespec on each call.
   */
  override val specaxioms = basespec.specaxioms
  override val specgens = basespec.specgens
  override val specsignature = basespec.specsignature
  override val specparamsignature = basespec.specparamsignature
  override val specparamdecls = basespec.specparamdecls
  override val specparamaxioms = basespec.specparamaxioms
  override val specdecls = basespec.specdecls
  override def csignature = basespec.csignature

  /**
   * Annotations and labelled assertions carry the spec name, so renaming rewrites them from the
   * current specname to the new one.
   */
  override def setSpecname(name: String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
    labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  override def dataasmreductionspecp = true
  /**
   * Passes this spec, with the container and position, to the Prepenv's handler for data-ASM
   * reduction specs.
   */
  override def prep (container: Any, pos: Int, pe:Prepenv) = pe.prep_dataasmreductionspec(container, pos, this)

  /**
   * Passes this spec's reductions and basespec's aggregated list to detunion, so reductions from a
   * chain of base specs are gathered.
   */
  override def aggregatedASMReductions: List[Reduction] = detunion(reductions, basespec.aggregatedASMReductions)
}
