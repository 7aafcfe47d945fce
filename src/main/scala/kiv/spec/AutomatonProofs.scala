/*
 * Spec that keeps its own name and theorem list but forwards every signature, axiom, generator,
 * declaration, variable, label, annotation and submachine query to basespec. It answers true to
 * automatonproofsp and hands print preparation to the environment's prep_automatonproofs, passing
 * itself as the object to prepare.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.Anydeclaration
import kiv.parser.Machine
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq
import kiv.signature.Signature

case class AutomatonProofs(override val specname: String, val basespec: Spec, override val theoremlist: List[Theorem]) extends Spec {

 /**
  * Renaming builds a fresh instance that shares the same basespec and theorems, so only specname
  * changes.
  */
 override def setSpecname(name : String): Spec = AutomatonProofs(name, basespec, theoremlist)

 override def specaxioms: List[Seq] = basespec.specaxioms

 override def specsignature: Signature = basespec.specsignature

 override def specgens: List[Gen] = basespec.specgens

 override def specparamsignature: Signature = basespec.specparamsignature

 override def specparamdecls: List[Anydeclaration] = basespec.specparamdecls

 override def specparamaxioms: List[Seq] = basespec.specparamaxioms

 override def specdecls: List[Anydeclaration] = basespec.specdecls

 override def specvars: List[Xov] = basespec.specvars

 override def speclabels: List[LabelVars1] = basespec.speclabels

 override def annotations: List[LabelAssertions2] = basespec.annotations


 override def automatonproofsp: Boolean = true

 override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_automatonproofs(container,pos,this)

 override def availablesubmachines_direct: List[Machine] = basespec.availablesubmachines_direct
 }
