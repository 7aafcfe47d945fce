/*
 * Applies the left and right trace rules to a strong-diamond formula whose program begins with a
 * while loop. The test functions accept a main goal when some antecedent or succedent formula
 * qualifies, or when a given formula position points at one. trace_rule collects the qualifying
 * positions and asks the user to choose when there is more than one. trace_rule_arg moves the
 * chosen formula to the head of its side and passes it to trace_while, which replaces it with one
 * new formula in a single premise.
 */
package kiv.rule

import kiv.expr.{Expr, WPFma, Type, Variables, Xov, ExprConstrs, Exprfuns, FormulaFct, ExceptionSpecification}
import kiv.kivstate.Devinfo
import kiv.proof.{Seq, Goalinfo, Text, Maingoaltype, TreeConstrs}
import kiv.prog.ProgConstrs
import kiv.signature.{GlobalSig, DefNewSig}
import kiv.spec.PredefSpecs
import kiv.util.{Primitive, ListFct, Typeerror}
import kiv.util.Basicfuns._
import kiv.gui.OutputFunctions
import kiv.printer.Prettyprint

/* Trace.scala: Trace rules. */

object Trace {

/**
 * Holds when phi is a strong diamond whose leading statement is a while loop; seq and devinfo are
 * not used.
 */
def is_sdia_while (phi:Expr, seq:Seq, devinfo:Devinfo) =
  phi.sdiap && phi.leading_stm_dlphi.whilep

/**
 * Positions count from 1, hence pos-1; a position past the end of the side gives false instead of
 * indexing out of range.
 */
def is_sdia_while_pos (fpos:Fmapos, seq:Seq, devinfo:Devinfo) = { 
  val pos = fpos.thepos
  val fmas = if (fpos.theloc.rightlocp) seq.suc else seq.ant 
  pos<=fmas.length && is_sdia_while(fmas(pos-1), seq, devinfo)
}

/* L+R-test 
   =====================================================================*/

def trace_l_test(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = 
  // Only main goals qualify; the argument-free tests scan a whole side, while the _arg variants
  // check the single given position and its side.
  if (goalinfo.goaltype==Maingoaltype && 
      seq.ant.exists(is_sdia_while(_,seq,devinfo))) Oktestres else Notestres

def trace_r_test(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = 
  if (goalinfo.goaltype==Maingoaltype && 
      seq.suc.exists(is_sdia_while(_,seq,devinfo))) Oktestres else Notestres

def trace_l_test_arg(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = 
  if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp &&
	is_sdia_while_pos(arg.thefmapos, seq, devinfo)) Oktestres else Notestres

def trace_r_test_arg(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = 
  if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
	is_sdia_while_pos(arg.thefmapos, seq, devinfo)) Oktestres else Notestres


/* L+R-tactic
   =====================================================================*/

def trace_while (sucp:Boolean, con:Seq, seq:Seq, devinfo:Devinfo) = {

  // Expects the traced formula at the head of the chosen side, which trace_rule_arg arranges
  // before calling.
  val phi = (if (sucp) seq.suc else seq.ant).head
  val whileprg = phi.leading_stm_dlphi
  // the formula with the leading while loop removed
  val restphi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)

  // Each assigned loop variable gets a fresh function variable from nat to its type; an Int
  // variable x, for example, gets a nat-to-Int function.
  val asgvs = whileprg.asgvars
  val asgvfuntys = asgvs map (v => Type.mkfuntype(List(GlobalSig.nat_type),v.typ)) 
  val patvars = seq.vars
  // The forbidden names combine sequent, loop and data-spec variables, so the fresh function
  // variables and the nat variable clash with none of them.
  val vs = Primitive.detunion_eq(patvars, devinfo.devinfosysinfo.sysdatas.dataspec.specvars) 
  val seqvs = Primitive.detunion_eq(whileprg.vars,seq.vars)
  val funvs = Variables.get_new_vars_for_funtypes(asgvfuntys, asgvfuntys map (_ => false),
						  Primitive.detunion(seqvs, vs), seqvs, true)
  val newforbs = funvs ::: seqvs
  val natvar = PredefSpecs.get_nat_spec.specvars.head 
  val natvli = DefNewSig.new_xov_list(List(natvar),newforbs,newforbs, true)
  // For the fresh nat variable n, these build f(n), f(n+1) and f(0) for every function variable f.
  val fvsm = funvs.map(funv => ExprConstrs.mkap(funv, natvli))
  val fvssuccm = funvs.map(funv => 
    ExprConstrs.mkap(funv, List(ExprConstrs.mkap(GlobalSig.nat_succ_op, natvli))))
  val fvszero = funvs.map(funv => ExprConstrs.mkap(funv, List(GlobalSig.nat_zero.toInstOp)))
  // funasg sets all assigned variables to their f(n) in parallel; ifofwhile then runs one guarded
  // loop iteration from that state.
  val funasg = ProgConstrs.mkparasg1(Primitive.Map2(  
    (asgv:Xov, fvm:Expr) => ProgConstrs.mkasg(asgv, fvm), asgvs, fvsm))
  val suceq = FormulaFct.mk_conjunction(Primitive.Map2(  
    (asgv:Xov, fvsuccm:Expr) => Exprfuns.mkeq(asgv, fvsuccm), asgvs, fvssuccm))
  val zeroeq = FormulaFct.mk_conjunction(Primitive.Map2(  
    (asgv:Xov, fvzero:Expr) => Exprfuns.mkeq(asgv, fvzero), asgvs, fvszero))
  val ifofwhile = ProgConstrs.mkcomp(funasg, ProgConstrs.mkif(whileprg.bxp, whileprg.prog, None))
  // test requires one iteration from f(n) to terminate and to be able to reach f(n+1); if it
  // holds, thenval demands reaching f(n+1), otherwise f(n+1) must equal f(n).
  val test1 = ExprConstrs.mksdia(ifofwhile, GlobalSig.true_op, ExceptionSpecification.default_box)
  val test2 = ExprConstrs.mkdia(ifofwhile, suceq, ExceptionSpecification.default_dia)
  val test = Exprfuns.mkcon (test1, test2)
  val thenval = ExprConstrs.mkdia(ifofwhile, suceq, ExceptionSpecification.default_box)
  val elseval = FormulaFct.mk_conjunction(Primitive.Map2( (lhs:Expr,rhs:Expr) => Exprfuns.mkeq(lhs,rhs), fvsm, fvssuccm))
  val innerphi = ExprConstrs.mkall(natvli, Exprfuns.mkite(test, thenval, elseval))
  if (whileprg.bxp.exprp) {
    val whilebxp = whileprg.bxp.asInstanceOf[Expr]
    // exphi asserts some n from which one guarded step ends with the guard false and the rest of
    // phi true, keeping phi's exceptions.
    val exphi = ExprConstrs.mkex(natvli, ExprConstrs.mksdia(ifofwhile,Exprfuns.mkcon(whilebxp.negate, restphi), phi.exceptions))
  
    // For all f: if the variables start at f(0) and innerphi holds for every n, then exphi
    // follows.
    val newphi = ExprConstrs.mkall(funvs, Exprfuns.mkimp(Exprfuns.mkcon(zeroeq, innerphi), exphi))
    val pr1 = if(sucp) Seq(seq.ant, newphi::seq.suc.tail) else Seq(newphi::seq.ant.tail, seq.suc)
  
    TreeConstrs.mkvtree(con, List(pr1), Text(if (sucp) "trace right" else "trace left"))
  } else
    // A guard that is not an Expr cannot be negated here, so the rule aborts with a Typeerror.
    throw Typeerror(Prettyprint.xformat("Error in Trace: While-bxp should be an Expr but is ~A.", whileprg.bxp))
}

def trace_rule_arg (seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = {
  val the_pos = arg.thefmapos
  val sucp = the_pos.theloc.rightlocp
  // rotate_rule brings the chosen formula to the front, and its first premise is used.
  val tree = ListFct.rotate_rule(List(the_pos), seq)
  val prem0 = tree.prem(1)
    
  val prem = if (sucp)  {
	// On the succedent the leading statement is split off before tracing.
	val psi = prem0.suc.head.split_leadingstm
	Seq(prem0.ant, psi::prem0.suc.tail)
  } else prem0
  val tree1 = trace_while (sucp, seq, prem, devinfo)
  Ruleresult(if (sucp) "trace right" else "trace left", 
      tree1, Refineredtype, Fmaposarg(the_pos), Fmaposrestarg(the_pos), testres)
}
  
def trace_l_rule_arg (seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = 
    if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp) trace_rule_arg(seq, goalinfo, testres, devinfo, arg) else fail

def trace_r_rule_arg (seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = 
    if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp) trace_rule_arg(seq, goalinfo, testres, devinfo, arg) else fail


def trace_rule (sucp:Boolean, seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) = {
  val loc = if (sucp) Rightloc else Leftloc
  val fmas = if (sucp) seq.suc else seq.ant
  val good_fps = ListFct.mapremove2 (
    (fma:Expr,pos:Int) => if (is_sdia_while(fma,seq,devinfo)) (fma,Fmapos(loc,pos)) else fail,
    fmas, List.range(1,fmas.length+1))
  val names = OutputFunctions.format_fmas(Primitive.fsts(good_fps))
  // With one candidate no dialog appears; otherwise the chosen button's index, read as 1-based,
  // selects the position.
  val res = if (1==names.length) 1 else OutputFunctions.print_buttonlist("Trace", "trace rule on which formula?", names)._1
  val apos = good_fps(res-1)._2
  trace_rule_arg (seq, goalinfo, testres, devinfo, Fmaposarg(apos))
}
  
def trace_l_rule (seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) = trace_rule(false, seq, goalinfo, testres, devinfo)
def trace_r_rule (seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) = trace_rule(true, seq, goalinfo, testres, devinfo)

}
