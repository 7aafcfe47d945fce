package kiv.spec

import kiv.parser.Machine
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.Signature

/**
 * An instantiated specification "instantiate parameterizedspec with actualspeclist by mapping":
 * the parameter specs (parameterspeclist) are mapped to the actual specs. Besides the flattened
 * information it keeps the results of the instantiation that the system reads back: the mapped
 * axioms, generators and declarations of the parameterized spec, and the conditions the actual
 * specs must satisfy (export_conditions: the mapped parameter axioms, gen_conditions: the mapped
 * generation principles, decl_conditions: the mapped parameter declarations) and the actual
 * variables of the mapping.
 */
case class InstantiatedSpec5(override val specname: String,
                             override val parameterspeclist: List[Spec],
                             override val parameterizedspec: Spec,
                             override val actualspeclist: List[Spec],
                             override val availablesubmachines_direct: List[Machine],
                             override val mapping: Mapping,
                             override val speccomment: String,
                             override val specparamsignature: Signature,
                             override val specparamaxioms: List[Seq],
                             override val specparamdecls: List[Anydeclaration],
                             mappedaxioms: List[Any],
                             mappedgens: List[Any],
                             mappeddecls: List[Any],
                             export_conditions: List[Any],
                             gen_conditions: List[Any],
                             decl_conditions: List[Any],
                             actualvars: List[Any],
                             override val specsignature: Signature,
                             override val specgens: List[Gen],
                             override val specaxioms: List[Seq],
                             override val specdecls: List[Anydeclaration],
                             override val speclabels: List[LabelVars1],
                             override val annotations: List[LabelAssertions2]) extends Spec {

  override def setSpecname(name: String): Spec =
    copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def instantiatedspecp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_instantiatedspec(container, pos, this)
}
