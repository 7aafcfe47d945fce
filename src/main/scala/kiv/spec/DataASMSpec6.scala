/*
 * Turns a stored 32-slot value array into a DataASMSpec7, pairing that slot count with the
 * converter function. It follows the 33-slot DataASMSpec5 form, except that operation declarations
 * with their assertions are already stored as one list.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, Opdeclaration0, OpdeclsWithAssertions}
import kiv.signature.{Csignature, Signature}

  // Slot 2 serves as the spec list and, through flatMap over Machine.spec2machine, as the derived
  // machine list, so machines are never read from the array. The fifth argument is always Nil.
  // Slot 13 passes through unchanged as the List[OpdeclsWithAssertions]. Slots 14 to 31 map in
  // order onto the last 18 arguments, giving 34 in all. Each cast checks only the outer class.
  object DataASMSpec6 {

	// Loads the 32-field form and converts it into a DataASMSpec7
	def convertLoad() : (Int, Array[Any] => Any) = 
		(32, 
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
												ov(13).asInstanceOf[List[OpdeclsWithAssertions]], 
												ov(14).asInstanceOf[List[Opdeclaration0]], 
												ov(15).asInstanceOf[List[LabelAssertions2]], 
												ov(16).asInstanceOf[String], 
												ov(17).asInstanceOf[List[Theorem]], 
												ov(18).asInstanceOf[List[Theorem]], 
												ov(19).asInstanceOf[List[Theorem]], 
												ov(20).asInstanceOf[List[Theorem]], 
												ov(21).asInstanceOf[List[LemmaVariant]], 
												ov(22).asInstanceOf[List[ContractTheorem]], 
												ov(23).asInstanceOf[List[DerivedTheorem]], 
												ov(24).asInstanceOf[Signature], 
												ov(25).asInstanceOf[List[kiv.proof.Seq]], 
												ov(26).asInstanceOf[List[Anydeclaration]], 
												ov(27).asInstanceOf[Signature], 
												ov(28).asInstanceOf[List[Gen]], 
												ov(29).asInstanceOf[List[kiv.proof.Seq]], 
												ov(30).asInstanceOf[List[Anydeclaration]], 
												ov(31).asInstanceOf[List[LabelVars1]]))		
}
