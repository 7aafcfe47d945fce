package kiv.spec

import kiv.proof._
import kiv.parser._
import kiv.prog._
import kiv.signature._
import kiv.prog.SpecAssertions._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Every field is passed by position in setSpecname, so adding or reordering a parameter means
 * updating that copy too.
 */
case class RenamedSpec5(override val specname: String,
                       /*The spec to which the morphisms is applied */
                       override val renspec: Spec, 
                       /*Submachines of this spec*/
                       override val availablesubmachines_direct : List[Machine], 
                        /*Morphism to apply to the given spec */
                       override val morphism: Morphism,                 
                       /*Comment on Spec*/
                       override val speccomment: String, 
                       /*Parameter signature*/
                       override val specparamsignature: Signature,
                       /*Parameter axioms*/
                       override val specparamaxioms: List[Seq], 
                       /*Parameter declarations */
                       override val specparamdecls: List[Anydeclaration],
                       /*Imported + local (but exported) signature*/
                       override val specsignature: Signature,
                       /*Generated operators for free types in specsignature*/
                       override val specgens: List[Gen], 
                       /*Axioms in this spec that involve specsignature ops*/
                       override val specaxioms: List[Seq],
                       /*Declarations occuring after import*/
                       override val specdecls: List[Anydeclaration],
                       /*Meta-variables, labels and strings for parsing*/
                       override val speclabels: List[LabelVars1], 
                       /*Annotations of program parts*/
                       override val annotations: List[LabelAssertions2]) 
extends Spec
{
  /**
   * Returns a copy in which only the name and the annotations change. The annotations go through
   * rename_spec_labassertions with the current specname as the old name and the argument as the
   * new one.
   */
  override def setSpecname (name:String): Spec =
    RenamedSpec5(name, renspec, availablesubmachines_direct, morphism, speccomment, specparamsignature,  
     specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, 
     speclabels, rename_spec_labassertions(annotations, specname, name))

  /**
   * Always true here, so callers testing renamedspecp treat every RenamedSpec5 as a renamed spec.
   */
  override def renamedspecp: Boolean = true

   /** The following function is used to prepare each object for printing */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_renamedspec(container,pos,this)
 
}
