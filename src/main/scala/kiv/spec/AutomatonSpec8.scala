/*
 * Supplies a loader that rebuilds an AutomatonSpec9 from a positional array of 40 stored values.
 * The layout matches AutomatonSpec7's up to slot 33. An extra slot 34 is passed over, which pushes
 * specaxioms through refinementData to slots 35 to 39. As in the other loaders, submachines are
 * recomputed from speclist and every other value passes straight to the constructor.
 */
package kiv.spec

import kiv.automaton.AutomatonOption
import kiv.expr.{Expr, Xov}
import kiv.prog.Anydeclaration
import kiv.parser.Machine
import kiv.proof.Seq
import kiv.prog.LabOpdecl
import kiv.prog.LabOpdeclsWithAssertions
import kiv.signature.{Csignature, Signature}

object AutomatonSpec8 { 

/**
 * The count 40 still includes the skipped slot 34, so the array must reach index 39 even though
 * only 39 of its values are used.
 */
def convertLoad() : (Int,(Array[Any]=>Any)) = {
(40,
 (fields : Array[Any]) => {
val specname : String = fields(0).asInstanceOf[String]
val name : Symbol = fields(1).asInstanceOf[Symbol]
val speclist : List[Spec] = fields(2).asInstanceOf[List[Spec]]
val csignature : Csignature = fields(3).asInstanceOf[Csignature]
val cgenlist : List[Cgen] = fields(4).asInstanceOf[List[Cgen]]
val axiomlist : List[Theorem] = fields(5).asInstanceOf[List[Theorem]]
val theoremlist : List[Theorem] = fields(6).asInstanceOf[List[Theorem]]
val automatonoptions : List[AutomatonOption] = fields(7).asInstanceOf[List[AutomatonOption]]
val state : List[Xov] = fields(8).asInstanceOf[List[Xov]]
val localstate : List[Xov] = fields(9).asInstanceOf[List[Xov]]
val ghoststate : List[Xov] = fields(10).asInstanceOf[List[Xov]]
val threadid : Xov = fields(11).asInstanceOf[Xov]
val externalLabels : List[String] = fields(12).asInstanceOf[List[String]]
val specialActions : List[Constructordef] = fields(13).asInstanceOf[List[Constructordef]]
val initpred : Expr = fields(14).asInstanceOf[Expr]
/**
 * Slot 15 already holds the bundled operations and assertions, which are passed on without
 * wrapping.
 */
val labopdeclswithassertionslist : List[LabOpdeclsWithAssertions] = fields(15).asInstanceOf[List[LabOpdeclsWithAssertions]]
val decllist : List[LabOpdecl] = fields(16).asInstanceOf[List[LabOpdecl]]
val optrely : Option[Expr] = fields(17).asInstanceOf[Option[Expr]]
val speccomment : String = fields(18).asInstanceOf[String]
val basespec : Spec = fields(19).asInstanceOf[Spec]
val programcounterspec : Spec = fields(20).asInstanceOf[Spec]
val globalstatespec : Spec = fields(21).asInstanceOf[Spec]
val localstatespec : Spec = fields(22).asInstanceOf[Spec]
val statespec : Spec = fields(23).asInstanceOf[Spec]
val actionspec : Spec = fields(24).asInstanceOf[Spec]
val automatonstepspec : Spec = fields(25).asInstanceOf[Spec]
val obligations : List[Theorem] = fields(26).asInstanceOf[List[Theorem]]
val theoremsfromobligations : List[Theorem] = fields(27).asInstanceOf[List[Theorem]]
val freeaxiomlist : List[Theorem] = fields(28).asInstanceOf[List[Theorem]]
val specparamsignature : Signature = fields(29).asInstanceOf[Signature]
val specparamaxioms : List[Seq] = fields(30).asInstanceOf[List[Seq]]
val specparamdecls : List[Anydeclaration] = fields(31).asInstanceOf[List[Anydeclaration]]
val specsignature : Signature = fields(32).asInstanceOf[Signature]
val specgens : List[Gen] = fields(33).asInstanceOf[List[Gen]]
// field 34 is not used
val specaxioms : List[Seq] = fields(35).asInstanceOf[List[Seq]]
val specdecls : List[Anydeclaration] = fields(36).asInstanceOf[List[Anydeclaration]]
val speclabels : List[LabelVars1] = fields(37).asInstanceOf[List[LabelVars1]]
val annotations : List[LabelAssertions2] = fields(38).asInstanceOf[List[LabelAssertions2]]
val refinementData : (Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)]) = fields(39).asInstanceOf[(Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)])]
/**
 * Recomputed from the imported specs through Machine.spec2machine and flattened in speclist order;
 * this value is not stored in the array.
 */
val availablesubmachines_direct = speclist.flatMap(Machine.spec2machine)

		// Same constructor call as the other loaders, with the bundle list from slot 15 passed
		// unchanged.
		AutomatonSpec9(specname,name,speclist,availablesubmachines_direct,csignature,cgenlist,axiomlist,theoremlist,automatonoptions,state,localstate,ghoststate,threadid,externalLabels,specialActions,initpred,labopdeclswithassertionslist,decllist,optrely,speccomment,basespec,programcounterspec,globalstatespec,localstatespec,statespec,actionspec,automatonstepspec,obligations,theoremsfromobligations,freeaxiomlist,
			specparamsignature,specparamaxioms,specparamdecls,specsignature,specgens,specaxioms,specdecls,speclabels,annotations,
			refinementData)
}
)			
}
 }
