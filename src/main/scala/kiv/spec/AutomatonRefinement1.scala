/*
 * Turns a stored 25-slot value array into an AutomatonRefinement2 by casting each slot to its
 * expected type in order. The slot count is returned paired with the converter function.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.parser.Machine
import kiv.prog.Anydeclaration
import kiv.signature.{Csignature, Signature}

  // The converter builds 26 arguments from 25 slots because slot 3 is read twice: once as the spec
  // list, and once mapped through Machine.spec2machine with flatMap. The machine list is therefore
  // rebuilt from the specs rather than stored, and an empty spec list gives an empty machine list.
  // A slot whose outer class is wrong fails at its cast; generic element types are erased and go
  // unchecked.
  object AutomatonRefinement1 {

	// Loads the 25-field form and converts it into an AutomatonRefinement2
	def convertLoad() : (Int, Array[Any] => Any) = 
		(25, 
			(ov : Array[Any]) => AutomatonRefinement2(ov(0).asInstanceOf[String], 
												 ov(1).asInstanceOf[Spec], 
												 ov(2).asInstanceOf[Spec], 
												 ov(3).asInstanceOf[List[Spec]], 
												ov(3).asInstanceOf[List[Spec]].flatMap(s => Machine.spec2machine(s)), 
												ov(4).asInstanceOf[String], 
												ov(5).asInstanceOf[Csignature], 
												ov(6).asInstanceOf[List[Cgen]], 
												ov(7).asInstanceOf[List[Theorem]], 
												ov(8).asInstanceOf[List[Theorem]], 
												ov(9).asInstanceOf[Option[Expr]], 
												ov(10).asInstanceOf[List[(List[LabelRange], Expr)]], 
												ov(11).asInstanceOf[List[(Expr, List[Expr])]], 
												ov(12).asInstanceOf[List[Theorem]], 
												ov(13).asInstanceOf[List[Theorem]], 
												ov(14).asInstanceOf[List[Theorem]], 
												ov(15).asInstanceOf[List[Theorem]], 
												ov(16).asInstanceOf[Signature], 
												ov(17).asInstanceOf[List[kiv.proof.Seq]], 
												ov(18).asInstanceOf[List[Anydeclaration]], 
												ov(19).asInstanceOf[Signature], 
												ov(20).asInstanceOf[List[Gen]], 
												ov(21).asInstanceOf[List[kiv.proof.Seq]], 
												ov(22).asInstanceOf[List[Anydeclaration]], 
												ov(23).asInstanceOf[List[LabelVars1]], 
												ov(24).asInstanceOf[List[LabelAssertions2]]))		
}
