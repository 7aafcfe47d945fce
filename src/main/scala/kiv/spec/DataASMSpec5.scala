/*
 * Turns a stored 33-slot value array into a DataASMSpec7, returning that slot count paired with
 * the converter function. Most slots are cast straight through in order, but some arguments are
 * derived or supplied instead of read.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.prog._
import kiv.signature.{Csignature, Signature}

  // Slot 2 feeds both the spec list and, through flatMap over Machine.spec2machine, the machine
  // list. The fifth argument is always Nil. Slots 13 and 16 are merged into one
  // OpdeclsWithAssertions inside a one-element list, so slot 16 is skipped afterwards. Slot 17,
  // the String, then fills the argument that DataASMSpec6 takes from its slot 16. An array shorter
  // than 33 fails with an index exception only when the function runs.
  object DataASMSpec5 {

	// Loads the 33-field form and converts it into a DataASMSpec7
	def convertLoad() : (Int, Array[Any] => Any) = 
		(33, 
			(ov : Array[Any]) => DataASMSpec7(ov(0).asInstanceOf[String], 
												ov(1).asInstanceOf[Symbol], 
												ov(2).asInstanceOf[List[Spec]], 
												ov(2).asInstanceOf[List[Spec]].flatMap(s => Machine.spec2machine(s)), 
												Nil, 
												ov(3).asInstanceOf[Csignature], 
												ov(4).asInstanceOf[List[Theorem]], 
												ov(5).asInstanceOf[List[Theorem]], 
												ov(6).asInstanceOf[List[DataASMOption]], 
												ov(7).asInstanceOf[Option[Xov]], 
												ov(8).asInstanceOf[List[Xov]], 
												ov(9).asInstanceOf[List[Xov]], 
												ov(10).asInstanceOf[List[Xov]], 
												ov(11).asInstanceOf[DataASMType], 
												ov(12).asInstanceOf[CrashSpecification],
											List(OpdeclsWithAssertions(ov(13).asInstanceOf[List[Opdeclaration0]], ov(16).asInstanceOf[List[LabelRangedAssertions0]])), 
												ov(14).asInstanceOf[List[Opdeclaration0]], 
												ov(15).asInstanceOf[List[LabelAssertions2]], 
												ov(17).asInstanceOf[String], 
												ov(18).asInstanceOf[List[Theorem]], 
												ov(19).asInstanceOf[List[Theorem]], 
												ov(20).asInstanceOf[List[Theorem]], 
												ov(21).asInstanceOf[List[Theorem]], 
												ov(22).asInstanceOf[List[LemmaVariant]], 
												ov(23).asInstanceOf[List[ContractTheorem]], 
												ov(24).asInstanceOf[List[DerivedTheorem]], 
												ov(25).asInstanceOf[Signature], 
												ov(26).asInstanceOf[List[kiv.proof.Seq]], 
												ov(27).asInstanceOf[List[Anydeclaration]], 
												ov(28).asInstanceOf[Signature], 
												ov(29).asInstanceOf[List[Gen]], 
												ov(30).asInstanceOf[List[kiv.proof.Seq]], 
												ov(31).asInstanceOf[List[Anydeclaration]], 
												ov(32).asInstanceOf[List[LabelVars1]]))		
}
