/*
 * An immutable rule specification that holds names, signatures, axioms, rules and label
 * annotations as a Spec. It reports itself as a rulespec, declares no parameters of its own and
 * hands printing to the Prepenv.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog.SpecAssertions._
import kiv.signature._
import kiv.proof._

import kiv.prog._
import kiv.expr._
import kiv.printer.{Prepenv,Prepobj}

case class RuleSpec5(override val specname: String, override val speclist: List[Spec],
override val availablesubmachines_direct: List[Machine],
override val ruleopcommentlist: List[(Op, String)], override val varcommentlist: List[(Xov, String)],
override val rulelist: List[Theorem], override val speccomment: String,
override val genaxiomlist: List[Theorem], override val specparamsignature: Signature,
override val all_paramaxioms_rulespec: List[Seq], override val all_paramdecls_rulespec: List[Anydeclaration],
override val specsignature: Signature, override val specgens: List[Gen],
override val specaxioms: List[Seq], override val specdecls: List[Anydeclaration],
override val speclabels: List[LabelVars1], override val annotations: List[LabelAssertions2]) extends Spec
{
   override def setSpecname(name : String): Spec =
      // The annotations are renamed from the old name to the new one; specname here is still the
      // old value.
      this.copy(specname = name, annotations = rename_spec_labassertions(annotations, specname, name))
   /**
    * Always empty, even though all_paramdecls_rulespec holds declarations.
    */
   override def specparamdecls : List[Anydeclaration] =  List()
   override def rulespecp: Boolean = true
   override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_rulespec(container, pos, this)
}
