/*
 * Holds a specification whose data sorts are generated, as an immutable case class with its
 * parameter and used specifications, sort definitions, comments, generated axioms, signatures and
 * declarations. Renaming goes through copy, so the label assertions are renamed along with the
 * name. Print preparation is handed to the Prepenv, and contract lookup goes to the six-argument
 * findBaseContract overload with the generated axioms as candidates.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.{Location, Machine}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.Signature

/**
 * Every field overrides a Spec member, so all nineteen values must be given when building one;
 * gendataspecp answers true for this kind of specification.
 */
case class GendataSpec5(override val specname: String,
                        override val parameterspec: Spec,
                        override val usedspeclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine],
                        override val datasortdeflist: List[Datasortdef], 
                        override val varcommentlist : List[(Xov, String)],
                        override val sizefctcommentlist: List[(Op, String)],
                        override val lessprdcommentlist: List[(Op, String)],
                        override val  speccomment: String,
                        override val  genaxiomlist: List[Theorem],
                        override val  specparamsignature: Signature,
                        override val  specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val  specsignature: Signature,
                        override val specgens : List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val  speclabels: List[LabelVars1],
                        override val  annotations: List[LabelAssertions2]) extends Spec
{
  
  
   //procedures for navigation/global analysis
  override def setSpecname(name : String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
 
  //procedures for the verification environment

 override def gendataspecp = true
 
 
 /**
  * Container and position pass through unchanged with this spec, so the Prepenv alone decides how
  * a generated data specification is prepared.
  */
 override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_gendataspec(container, pos, this)
 
  // contracts are searched in the generated axioms, then in the parameter and used specifications
  override def findBaseContract(baseContractName : String, specnameOpt : Option[String], extratheorems : List[Theorem],
                         baseContractNameLocOpt: Option[Location]): Theorem = {
    // Only the generated axioms are candidates here; specaxioms are not part of this list.
    val potentialContracts = genaxiomlist
    // The parameter spec is put at the head of the list, ahead of the used specs, so the search is
    // given it first.
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems
      , parameterspec :: usedspeclist, baseContractNameLocOpt)
  }
  
}
