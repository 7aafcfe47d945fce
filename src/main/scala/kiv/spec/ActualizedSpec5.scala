/*
 * Represents an actualized specification as an immutable case class whose constructor fields
 * override the members of Spec. The only behaviour it adds is renaming, which copies the spec and
 * rewrites its label assertions from the old name to the new one, and printing, which is handed to
 * the printer environment.
 */
package kiv.spec

import kiv.prog.Anydeclaration
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.parser
import kiv.prog.SpecAssertions


case class ActualizedSpec5 (override val specname:String,
                            override val parameterizedspec:Spec,
                            override val actualspeclist:List[Spec],
                            override val availablesubmachines_direct:List[parser.Machine],
                            override val morphism:Morphism,
                            override val speccomment:String,
                            override val specparamsignature:kiv.signature.Signature,
                            override val specparamaxioms:List[kiv.proof.Seq],
                            override val specparamdecls:List[Anydeclaration],
                            override val specsignature:kiv.signature.Signature,
                            override val specgens:List[Gen],
                            override val specaxioms:List[kiv.proof.Seq],
                            override val specdecls:List[Anydeclaration],
                            override val speclabels:List[LabelVars1],
                            override val annotations:List[LabelAssertions2]) extends Spec {

  override def setSpecname (name:String): Spec =
    // This runs on the current instance, so specname here is still the old name: annotations are
    // renamed from it to name, while copy keeps every other field unchanged.
    copy(specname=name,
     annotations=SpecAssertions.rename_spec_labassertions(annotations, specname, name))
  override def actualizedspecp = true

  /**
   * Passes itself to the printer environment's actualized-spec preparer, together with the
   * container and position it was given.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_actualizedspec(container,pos,this)
}
