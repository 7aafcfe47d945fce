/*
 * A specification without parameters, built from its own signature, generators, axioms and
 * declarations. Every parameter accessor returns an empty list or an empty signature, while the
 * non-parameter accessors read from the stored fields. Renaming also rewrites the spec name inside
 * the label annotations and ranged assertions, so those stay consistent with the new name.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.proof._

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.signature.{Csignature,Signature}

case class BasicSpec3(override val specname: String,
		      override val csignature: Csignature,
		      override val cgenlist: List[Cgen],
		      override val axiomlist: List[Theorem],
		      override val theoremlist: List[Theorem],
		      override val rawdecllist: List[Anydeclaration],
		      override val decllist: List[Anydeclaration],
		      override val annotations: List[LabelAssertions2],
		      override val labassertions: List[LabelRangedAssertions0],
		      override val speccomment: String,
		      override val freeaxiomlist: List[Theorem],
		      override val speclabels: List[LabelVars1]) extends Spec
{
	import SpecAssertions.rename_spec_labassertions
	import SpecAssertions.rename_spec_labelrangedassertions

	/**
	 * Inside copy, specname still refers to this instance's old name, so the rename helpers get
	 * the old name and the new one before the field is replaced.
	 */
	override def setSpecname(name:String): Spec = 
	copy (specname = name,
	      annotations = rename_spec_labassertions(annotations, specname, name),
	      labassertions = rename_spec_labelrangedassertions (labassertions, specname, name))

	override def specparamsorts: List[TyCo] = Nil

	override def specparamconsts: List[Op] = Nil

	override def specparamfcts: List[Op] = Nil

	override def specparamprds: List[Op] = Nil

	override def specparamprocs: List[Proc] = Nil

	override def specparamvars: List[Xov] = Nil

	override def specparampops: List[Op] = Nil

	override def specparamaxioms: List[Seq] = Nil

	override def specparamdecls: List[Anydeclaration] = Nil

	/**
	 * Only axiomlist contributes sequents here; theoremlist and freeaxiomlist are not included.
	 */
	override def specaxioms: List[Seq] = axiomlist map (x => x.theoremseq)

	override def specgens: List[Gen] = cgenlist map (x => x.gen)

	override def specdecls: List[Anydeclaration] = decllist
	
	/**
	 * The five empty lists give an empty parameter signature, matching the empty specparam lists
	 * above.
	 */
	override def specparamsignature: Signature = Signature (Nil, Nil, Nil, Nil, Nil)
	
	/**
	 * Converted from csignature on every call rather than cached.
	 */
	override def specsignature: Signature = csignature.csigtosig
	
	override def basicspecp: Boolean = true
	/**
	 * Hands this spec to the printer environment's basic-spec case, passing along the container
	 * and position.
	 */
	override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe prep_basicspec (container, pos, this)
}
