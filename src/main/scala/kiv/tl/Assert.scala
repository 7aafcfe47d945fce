/*
 * Builds temporal-logic proof rules that unfold annotated or labeled programs. A state parameter
 * takes the program at the head of a matched sequent, collects its in-scope assertions, conjoins
 * their cut formulas and pairs that conjunction with the remaining program. sparam_assert turns
 * this test into a state parameter, and each Primtlrule ending in 0 joins it with a conclusion
 * pattern. The Tlrule wrappers run a primitive rule's test at once and defer its application in a
 * thunk, while the _fun methods do both immediately. The rg_box and rg_dia families differ only in
 * using pbox or pdia.
 */
package kiv.tl

import kiv.prog.Prog
import kiv.expr.Expr
import kiv.expr.Xov
import kiv.mvmatch.PatVl
import kiv.mvmatch.PatProg
import kiv.mvmatch.PatExpr
import kiv.tl.Param.LTLMT
import kiv.util.Hashval

//Hilfsfunktionen zur Behandlung von Annotationen
import kiv.prog._
import kiv.rule.AnnotationRule
import kiv.util.Basicfuns

//Hilfsfunktionen zur Behandlung von parametrischen Termen
import kiv.expr._

//Hilfsfunktionen zur Behandlung von parametrischen Programmen
import kiv.csp.chspchoice

//Hilfsfunktionen zur Behandlung von Sequenzen
import kiv.mvmatch._
import kiv.mvmatch.prog._

import Tlr._
import Tlrstructs._

object Assert {

/**
 * Fallback rest program used when an annotation or label holds no program: an expression program
 * for last conjoined with the negation of lastexc(None).
 */
val lastnoexcprog : Prog = ProgConstrs.mkexprprog(Exprfuns.mkcon(ExprConstrs.mklast, Exprfuns.mkneg(ExprConstrs.mklastexc(None))))

/**
 * Reads the program from the (variables, program) state object and returns a thunk that replaces
 * it with (assertion conjunction, rest program); the state object is untouched until the thunk
 * runs.
 */
def sparam_assert_tst(state :Tlstate[(List[Xov],Prog)]) = {val (_, alpha) = state.st_obj;
		       val devinfo = state.st_devinfo;
		       // Proof and unit names let getAssertionsInScope drop assertions that are out of
		       // scope.
		       val proofname = devinfo.devinfosysinfo.proofname;
		       val unitname = devinfo.devinfosysinfo.sysunitname.name;
		       //compute assertions + rest program
		       val (assertions, restprog: Prog) = alpha match {
			 // Annotated programs carry their assertion list al directly; only the first component
			 // of the scope filter is kept.
			 case Annotated(_, _, al, optprog) =>
                               			  val (assertions,_) = AnnotationRule.getAssertionsInScope(proofname,unitname,al);
                               			  (assertions, optprog.getOrElse(lastnoexcprog))
		         // Labeled programs are looked up in the specification by l, proc and sl, then
		         // filtered to scope the same way.
		         case Labeled3(l, proc, _, sl, optprog) =>
			                      val allassertions = SpecAssertions.specassertionsforlabel(l,proc,sl,devinfo);
  			                      val (assertions,_) = AnnotationRule.getAssertionsInScope(proofname,unitname,allassertions);
                               		    (assertions, optprog.getOrElse(lastnoexcprog))
			 // Any other program makes the test fail, so the rule does not apply.
			 case _ => Basicfuns.fail
		       };
		       //proceed
		       val assertion = FormulaFct.mk_conjunction((assertions filter (_.anycutassertp)) map (_.cutfma));
		       (() => state.setSt_obj((assertion,restprog)))
		      };

/**
 * Input pair binds mvl2 and malpha to the state object; output pair binds the computed assertion
 * and rest program to mphi and mbeta.
 */
def sparam_assert(mvl2 :PatVl, malpha :PatProg, mbeta :PatProg, mphi :PatExpr) =
  Param.mksparam_state[(List[Xov],Prog),(Expr,Prog)]  (PatPair(mvl2, malpha), PatPair(mphi, mbeta), sparam_assert_tst _);

/**
 * Rule parameter psi, bound to the computed assertion conjunction.
 */
private val pv_prg_annotated : PatExpr = PatExpr.pv  ("psi");
/**
 * Conclusion pattern: vl2 paired with box alpha over box of a psi-annotated choice of alpha and u
 * over phi, with pseqpl and pseqpr as the remaining sequent.
 */
val prg_annotate0 : Primtlrule[Tlseq,Tlseq,LTLMT] = Primtlrule("annotate0",
				     Param.lpsparam(List(pv_prg_annotated), sparam_assert(pvar("vl2"), pvar("alpha"), pbox(pannotated(pv_prg_annotated, chspchoice(pvar("alpha"), pvar("u"))),pvar("phi")), pv_prg_annotated)),
				   Tlr.seq(list(ppatpair(pvar("vl2"),
							 pbox(pvar("alpha"),
							      pbox(pannotated(pv_prg_annotated, chspchoice(pvar("alpha"), pvar("u"))),
								   pvar("phi"))))),
					   pseqpl, pseqpr),
				   Hashval("annotate0"));

/**
 * Runs the test eagerly, so a failed match rejects the rule here, then offers one named
 * alternative whose thunk applies prg_annotate0 with the test result.
 */
val prg_annotated : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("prg_annotated"),
			   "prg_annotated",
			   (state : Tlstate[Tlseq]) =>
			   {val rulearg = prg_annotate0.primr_testfunc(state);
 	 		    List((prg_annotate0.primr_name, (() => prg_annotate0.primr_appfunc(state,rulearg))))});

/**
 * Wraps the same primitive rule as prg_annotated under another name and hash; sparam_assert_tst
 * handles labels itself.
 */
val prg_labeled : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("prg_labeled"),
				  "prg_labeled",
				  (state : Tlstate[Tlseq]) =>
				  {val rulearg = prg_annotate0.primr_testfunc(state);
 	 		           List((prg_annotate0.primr_name, (() => prg_annotate0.primr_appfunc(state,rulearg))))});

/**
 * Tests and applies at once, returning the rule's result instead of a deferred alternative.
 */
def prg_annotated_fun(state : Tlstate[Tlseq]) = {val rulearg = prg_annotate0.primr_testfunc(state);
					         prg_annotate0.primr_appfunc(state,rulearg)};

private val pv_rgbox_annotated : PatExpr = PatExpr.pv  ("phi");
/**
 * Same shape as prg_annotate0, with phi as the parameter variable.
 */
val rg_box_annotated0 : Primtlrule[Tlseq,Tlseq,LTLMT] = Primtlrule("rg-box-annotated0",
				       Param.lpsparam(List(pv_rgbox_annotated), sparam_assert(pvar("vl2"), pvar("alpha"), pbox(pannotated(pv_rgbox_annotated, chspchoice(pvar("alpha"), pvar("u"))),pvar("phi")), pv_rgbox_annotated)),
				       Tlr.seq(list(ppatpair(pvar("vl2"),
							     pbox(pvar("alpha"),
								  pbox(pannotated(pv_rgbox_annotated, chspchoice(pvar("alpha"), pvar("u"))),
								       pvar("phi"))))),
					       pseqpl, pseqpr),
				       Hashval("rg-box-annotated0"));

/**
 * Eager test, deferred application of rg_box_annotated0.
 */
val rg_box_annotated : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("rg-box-annotated"),
			      "rg-box-annotated",
			      (state : Tlstate[Tlseq]) =>
			      {val rulearg = rg_box_annotated0.primr_testfunc(state);
 	 		       List((rg_box_annotated0.primr_name, (() => rg_box_annotated0.primr_appfunc(state,rulearg))))});

/**
 * Same primitive rule as rg_box_annotated under another name.
 */
val rg_box_labeled : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("rg-box-labeled"),
			    "rg-box-labeled",
			    (state : Tlstate[Tlseq]) =>
			    {val rulearg = rg_box_annotated0.primr_testfunc(state);
 	 		     List((rg_box_annotated0.primr_name, (() => rg_box_annotated0.primr_appfunc(state,rulearg))))});

def rg_box_annotated_fun(state : Tlstate[Tlseq]) = {val rulearg = rg_box_annotated0.primr_testfunc(state);
					            rg_box_annotated0.primr_appfunc(state,rulearg)};

private val pv_rgdia_annotated : PatExpr = PatExpr.pv  ("phi");
/**
 * Diamond form: pdia replaces pbox in both the output pattern and the conclusion.
 */
val rg_dia_annotated0 : Primtlrule[Tlseq,Tlseq,LTLMT] = Primtlrule("rg-dia-annotated0",
				       Param.lpsparam(List(pv_rgdia_annotated), sparam_assert(pvar("vl2"), pvar("alpha"), pdia(pannotated(pv_rgdia_annotated, chspchoice(pvar("alpha"), pvar("u"))),pvar("phi")), pv_rgdia_annotated)),
				       Tlr.seq(list(ppatpair(pvar("vl2"),
							     pdia(pvar("alpha"),
								  pdia(pannotated(pv_rgdia_annotated, chspchoice(pvar("alpha"), pvar("u"))),
								       pvar("phi"))))),
					       pseqpl, pseqpr),
				       Hashval("rg-dia-annotated0"));

/**
 * Eager test, deferred application of rg_dia_annotated0.
 */
val rg_dia_annotated : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("rg-dia-annotated"),
			      "rg-dia-annotated",
			      (state : Tlstate[Tlseq]) =>
			      {val rulearg = rg_dia_annotated0.primr_testfunc(state);
 	 		       List((rg_dia_annotated0.primr_name, (() => rg_dia_annotated0.primr_appfunc(state,rulearg))))});

/**
 * Same primitive rule as rg_dia_annotated under another name.
 */
val rg_dia_labeled : Tlrule[Tlseq,Tlseq] = Tlrule(Hashval("rg-dia-labeled"),
			    "rg-dia-labeled",
			    (state : Tlstate[Tlseq]) =>
			    {val rulearg = rg_dia_annotated0.primr_testfunc(state);
 	 		     List((rg_dia_annotated0.primr_name, (() => rg_dia_annotated0.primr_appfunc(state,rulearg))))});

/**
 * Tests and applies rg_dia_annotated0 at once.
 */
def rg_dia_annotated_fun(state : Tlstate[Tlseq]) = {val rulearg = rg_dia_annotated0.primr_testfunc(state);
					            rg_dia_annotated0.primr_appfunc(state,rulearg)};

}
