/*
 * Holds the parts of a parameterless data specification as immutable fields: its own sort
 * definitions and generated axioms, next to the flattened signature, generators, axioms and
 * declarations. Renaming returns a copy rather than changing this object. Printing is handed to
 * the printer environment. Contract lookup delegates to the inherited search, with this spec's
 * generated axioms and used specs as its sources.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.{Location, Machine}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.Signature

/**
 * A data specification without parameter: data sort definitions (constructors, selectors,
 * tests) with their size functions, less predicates and variables over some used specs. The
 * generated axioms are in genaxiomlist.
 */
case class BasicdataSpec4(override val specname: String,
                          override val usedspeclist: List[Spec],
                          override val availablesubmachines_direct: List[Machine],
                          override val datasortdeflist: List[Datasortdef],
                          override val varcommentlist: List[(Xov, String)],
                          override val sizefctcommentlist: List[(Op, String)],
                          override val lessprdcommentlist: List[(Op, String)],
                          override val speccomment: String,
                          override val genaxiomlist: List[Theorem],
                          override val specparamsignature: Signature,
                          override val specparamaxioms: List[Seq],
                          override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature,
                          override val specgens: List[Gen],
                          override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration],
                          override val speclabels: List[LabelVars1],
                          override val annotations: List[LabelAssertions2]) extends Spec
{
  /**
   * Both arguments to copy are evaluated against this instance, so specname in the annotation call
   * is still the old name. The annotations are rewritten from the old name to name, and every
   * other field is kept.
   */
  override def setSpecname(name: String): Spec =
    copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def basicdataspecp = true

  /**
   * Delegates to the printer environment's basic data spec case, passing container and pos through
   * unchanged.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_basicdataspec(container, pos, this)

  // contracts are searched in the generated axioms, then in the used specifications
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                                baseContractNameLocOpt: Option[Location]): Theorem =
    // extratheorems, the optional spec name and the location are forwarded untouched.
    findBaseContract(baseContractName, specnameOpt, genaxiomlist, extratheorems, usedspeclist, baseContractNameLocOpt)
}
