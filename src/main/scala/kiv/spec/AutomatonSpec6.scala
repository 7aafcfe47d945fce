/*
 * Supplies a loader that rebuilds an AutomatonSpec9 from a positional array of 40 stored values.
 * The function casts each slot to its expected type by index and derives the directly available
 * submachines from the imported specs. It then bundles the separately stored labelled operation
 * declarations and label invariants into one LabOpdeclsWithAssertions before calling the
 * AutomatonSpec9 constructor.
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

object AutomatonSpec6 { 

/**
 * The count 40 matches slots 0 to 39 read by the function. An array shorter than that fails with
 * an index exception, and a slot of another class fails its cast with a ClassCastException, though
 * list element types are erased and go unchecked at the cast.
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
val labopdecllist : List[LabOpdecl] = fields(15).asInstanceOf[List[LabOpdecl]]
val decllist : List[LabOpdecl] = fields(16).asInstanceOf[List[LabOpdecl]]
/**
 * Slots 15 and 17 hold the operations and their invariants apart; they are joined into one bundle
 * below rather than passed on separately.
 */
val labinvariants : List[(List[LabelRange], Expr)] = fields(17).asInstanceOf[List[(List[LabelRange], Expr)]]
val optrely : Option[Expr] = fields(18).asInstanceOf[Option[Expr]]
val speccomment : String = fields(19).asInstanceOf[String]
val basespec : Spec = fields(20).asInstanceOf[Spec]
val programcounterspec : Spec = fields(21).asInstanceOf[Spec]
val globalstatespec : Spec = fields(22).asInstanceOf[Spec]
val localstatespec : Spec = fields(23).asInstanceOf[Spec]
val statespec : Spec = fields(24).asInstanceOf[Spec]
val actionspec : Spec = fields(25).asInstanceOf[Spec]
val automatonstepspec : Spec = fields(26).asInstanceOf[Spec]
val obligations : List[Theorem] = fields(27).asInstanceOf[List[Theorem]]
val theoremsfromobligations : List[Theorem] = fields(28).asInstanceOf[List[Theorem]]
val freeaxiomlist : List[Theorem] = fields(29).asInstanceOf[List[Theorem]]
val specparamsignature : Signature = fields(30).asInstanceOf[Signature]
val specparamaxioms : List[Seq] = fields(31).asInstanceOf[List[Seq]]
val specparamdecls : List[Anydeclaration] = fields(32).asInstanceOf[List[Anydeclaration]]
val specsignature : Signature = fields(33).asInstanceOf[Signature]
val specgens : List[Gen] = fields(34).asInstanceOf[List[Gen]]
val specaxioms : List[Seq] = fields(35).asInstanceOf[List[Seq]]
val specdecls : List[Anydeclaration] = fields(36).asInstanceOf[List[Anydeclaration]]
val speclabels : List[LabelVars1] = fields(37).asInstanceOf[List[LabelVars1]]
val annotations : List[LabelAssertions2] = fields(38).asInstanceOf[List[LabelAssertions2]]
val refinementData : (Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)]) = fields(39).asInstanceOf[(Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)])]
/**
 * Not stored in the array: each spec in speclist is mapped through Machine.spec2machine and the
 * results are flattened in speclist order, so an empty speclist yields no submachines.
 */
val availablesubmachines_direct = speclist.flatMap(Machine.spec2machine)
/**
 * AutomatonSpec9 takes a list of these bundles, so the single bundle is wrapped in List(...) at
 * the call, and the invariants from slot 17 reach it only inside that bundle.
 */
val assertions = LabOpdeclsWithAssertions(labopdecllist,labinvariants)

		// Arguments follow AutomatonSpec9's parameter order, not slot order: the derived
		// submachines come fourth, between speclist and csignature, and decllist from slot 16
		// follows the assertion list.
		AutomatonSpec9(specname,name,speclist,availablesubmachines_direct,csignature,cgenlist,axiomlist,theoremlist,automatonoptions,state,localstate,ghoststate,threadid,externalLabels,specialActions,initpred,List(assertions),decllist,optrely,speccomment,basespec,programcounterspec,globalstatespec,localstatespec,statespec,actionspec,automatonstepspec,obligations,theoremsfromobligations,freeaxiomlist,
			specparamsignature,specparamaxioms,specparamdecls,specsignature,specgens,specaxioms,specdecls,speclabels,annotations,
			refinementData)
}
)			
}
 }
