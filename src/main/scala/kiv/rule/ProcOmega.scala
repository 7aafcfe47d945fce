/*
 * Implements sequent-calculus rules of dynamic logic for a procedure call or while loop that leads
 * a modal formula. Each rule family has the same parts. A predicate decides whether a formula
 * qualifies, and a modify function strips the leading statement with repl_leading_stm_wpfma(None)
 * and builds the replacement formula. Test and rule wrappers hand both to the generic
 * RuleGenerator helpers, with the antecedent (left) and succedent (right) variants. The fix rules
 * find predicate variables among the sequent and specification variables by type; their
 * is_possible functions fail when no rule applies, and the predicates turn that failure into false
 * through orl.
 */
package kiv.rule

import kiv.dataasm.Callgraph.getCalls
import kiv.expr._
import kiv.expr.ExprConstrs.{mkap, mkall, mksdia, mkbox}
import kiv.expr.Exprfuns.{mkcon, mkimp}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.proof._
import kiv.rule.Quants.sort_vars_to_types
import kiv.rule.RuleGenerator._
import kiv.signature.DefNewSig.newxov
import kiv.signature.GlobalSig.{bool_type, nat_type, true_op}
import kiv.util.Basicfuns.{fail, orl, print_error_fail, print_error_anyfail}
import kiv.util.ListFct.{assocsnd, order_equal}
import kiv.util.Primitive.{detunion_eq, detdifference_eq, find, fsts, snds, Map2, Map3, indexOf_eq, mapremove, set_equal_eq}
import kiv.util.StringFct.string_right_trim
import kiv.util.Typeerror

/******************************************************************************
* Rules for procedure calls and while loops in dynamic logic:
* - proc omega: replaces a leading call by a bounded call with a fresh
*   natural number variable as bound.
* - proc fix: for a strong diamond with a leading call, introduces predicate
*   variables for all procedures mutually recursive with the called one.
* - while fix: for a strong diamond with a leading while loop, introduces a
*   predicate variable over the variables of the loop.
******************************************************************************/

object ProcOmega  {

// proc omega: <p(...)> phi or [p(...)] phi, on the right also the strong diamond

def proc_omega_pred(antp : Boolean) (phi:Expr,devinfo:Devinfo) : Boolean = 
   (phi.diap || phi.boxp || (! antp && phi.sdiap))  && phi.leading_seq_stm_phi.callp;

/**
 * The left diamond keeps the fresh bound kappa free, the left box binds it with All, the right
 * diamond and strong diamond bind it with Ex, and the right box leaves it free. A strong diamond
 * on the left never gets here because proc_omega_pred(true) rejects it.
 */
def modify_proc_omega_fun(antp : Boolean)(phi:Expr,restseq:Seq,devinfo:Devinfo) : List[Expr] = {
   try {
      val stm = phi.leading_seq_stm_phi
      // fma is phi with its leading call removed, so that it follows the bounded call in the new
      // modality.
      val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
      if(! stm.callp) print_error_fail(xformat("Internal error: Statement ~A is no call in proc_omega", stm))
      val vars = detunion_eq(phi.vars, restseq.vars) 
      val allvars = vars 
      // The fresh bound is a natural number variable based on the name "n", chosen to avoid every
      // variable of phi and of the rest of the sequent.
      val kappa = newxov("n",nat_type,false,vars,allvars,true)
      val vlkappa = List(kappa)
      val bcall = Bcall(stm.proc,stm.apl,kappa)
      val newphi = if(antp) {
                     if(phi.diap) Diae(bcall,fma,phi.exceptions)
                     else       
		     if(phi.boxp) All(vlkappa,Boxe(bcall,fma,phi.exceptions)) 
                     else 
		        print_error_anyfail(xformat("Internal error: Strong diamond in proc_omega left", stm))
                   }
                  else if(phi.diap) Ex(vlkappa,Diae(bcall,fma,phi.exceptions))
		       else if(phi.sdiap) Ex(vlkappa,Sdiae(bcall,fma,phi.exceptions))
		       else Boxe(bcall,fma,phi.exceptions)
      List(newphi)
   } 
}

/**
 * The right variants pass antp = false and the left variants antp = true, which decides whether
 * the strong diamond is accepted and which quantifiers are built.
 */
def proc_omega_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_right(proc_omega_pred(false))(x0, x1, x2, x3)
def proc_omega_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_left(proc_omega_pred(true))(x0, x1, x2, x3)

def proc_omega_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_right(proc_omega_pred(false))(x0, x1, x2)
def proc_omega_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_left(proc_omega_pred(true))(x0, x1, x2)

/**
 * The nosplit helpers replace the chosen formula by the single formula in the list that the modify
 * function returns.
 */
def proc_omega_r_rule_arg(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
gen_r_rule_arg_nosplit("proc omega right", modify_proc_omega_fun(false))(x0, x1, x2, x3, x4)
def proc_omega_l_rule_arg(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
gen_l_rule_arg_nosplit("proc omega left", modify_proc_omega_fun(true))(x0, x1, x2, x3, x4)

def proc_omega_r_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_right("proc omega right", proc_omega_pred(false), proc_omega_r_rule_arg)(x0, x1, x2, x3)
def proc_omega_l_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_left("proc omega left", proc_omega_pred(true), proc_omega_l_rule_arg)(x0, x1, x2, x3)

//Proc fix without omega

def predvar_of_procmode(p : Proc, vs : List[Xov], forbs : List[Xov], gennewvarp : Boolean) : Xov = {
/**
 * Candidates are non-flexible variables of function type whose result type is bool; if there are
 * none the whole rule test fails.
 */
val predvs = vs filter (v => v.typ.funtypep && (v.typ.typ eq bool_type) && ! v.flexiblep) 
if (predvs.isEmpty) fail
else {
	// Arguments are ordered value, var, then out parameters, and a candidate must take exactly
	// this type list.
	val (valtys, vartys, outtys) = p.procargtypes
	val argtys = valtys ::: vartys ::: outtys
	// With gennewvarp, a fresh variable is made from a candidate's name, avoiding vs and forbs;
	// without it, the first matching existing variable is returned unchanged.
	if(gennewvarp) {
		val okpredvs = predvs filter (predv => predv.typ.typelist == argtys)
		if (okpredvs.isEmpty) fail
		else
		if (1 == okpredvs.length) newxov(okpredvs.head.xovsym.name, okpredvs.head.typ, 
							false, vs, forbs, true)
		else {val pname = p.procsym.name
		 	// For a procedure named "fact#" the trimmed name is "fact" and the upper-case name is
		 	// "FACT". A candidate named "FACT" is preferred, then one named "fact", and otherwise
		 	// the first candidate is used.
		 	val pnamenohash = string_right_trim("#", pname)
			val pnameupcase = pnamenohash.toUpperCase
 			val okpredv = orl(find((okpv : Xov) => pnameupcase == okpv.xovsym.name, okpredvs),
				  	      find((okpv : Xov) => pnamenohash == okpv.xovsym.name, okpredvs),
		    		     	      okpredvs.head
					  )
             		newxov(okpredv.xovsym.name, okpredv.typ, false,
					vs, forbs, true)
                }
           }
	 else find((predv : Xov) => predv.typ.typelist == argtys, predvs) 
   }
}

/**
 * Worklist search over the call graph that returns p and every symbol reachable from it. For
 * p→[q], q→[r], r→[] the done list grows [p], [q,p], [r,q,p].
 */
def reachablefrom(p : Symbol, gra : List[(Symbol, List[Symbol])]) : List[Symbol] = {
def reachfrom_aux(todo : List[Symbol], done : List[Symbol]) : List[Symbol] = 
if (todo.isEmpty) done else {
   val q = todo.head
   val called_by_q = assocsnd(q, gra)
   val newdone = q :: done
   // Symbols already visited are removed before the union with the rest of the worklist, so cycles
   // in the graph end the search rather than loop.
   reachfrom_aux(detunion_eq(detdifference_eq(called_by_q, newdone), todo.tail), newdone)
}
reachfrom_aux(List(p), Nil)
}

/**
 * Reverse of reachablefrom: it returns p and every symbol from which p can be reached.
 */
def reachableto(p : Symbol, gra : List[(Symbol, List[Symbol])]) : List[Symbol] = {
def reachto_aux(todo : List[Symbol], done : List[Symbol]) : List[Symbol] = 
if (todo.isEmpty) done else {
   val q = todo.head
   val calling_q =
   	// mapremove keeps the callers of q, meaning entries whose call list contains q, and drops the
   	// entries whose function fails.
   	mapremove((p_called : (Symbol, List[Symbol])) => if (p_called._2 contains q) p_called._1 
						else fail, gra)
   val newdone = q :: done
   reachto_aux(detunion_eq(detdifference_eq(calling_q, newdone), todo.tail), newdone)
}
reachto_aux(List(p), Nil)
}

/**
 * Builds a call graph from the declarations and keeps those procedures that both are reachable
 * from p and reach p. For p→[q], q→[p,r], r→[] this gives p and q; r is excluded because it never
 * calls back.
 */
def all_mutrec_with_p(p : Proc, procdecls : List[Procdecl]) : List[Procdecl] = {
   val gra = 	procdecls map (pd => (pd.proc.procsym, getCalls(pd.prog) map(_.call.proc.procsym)))
   val reachables = reachablefrom(p.procsym, gra) 
   val grax = gra filter (p_called => reachables contains p_called._1)
   val mutrecs = reachableto(p.procsym, grax)
   procdecls filter (pd => mutrecs contains (pd.proc.procsym))
}

/**
 * The top procedure keeps toppredv, and every other procedure gets a fresh predicate variable.
 * Each chosen variable is added to the forbidden list, so two procedures of the same type still
 * get distinct names.
 */
def predvars_for_procdecls(procdecls : List[Procdecl], vs : List[Xov], seqvars : List[Xov], topproc : Proc, 
						toppredv : Xov) : List[(Procdecl, Xov)] = {
	def predvars_for_procdecls_aux(procdecls : List[Procdecl], forbs : List[Xov]) : List[(Procdecl, Xov)] =
	if(procdecls.isEmpty) Nil
	else { val pd = procdecls.head
		val predv = if(pd.proc == topproc) toppredv 
			    else predvar_of_procmode(pd.proc, vs, forbs, true)
               (pd, predv)::predvars_for_procdecls_aux(procdecls.tail, predv :: forbs) 
	}
	predvars_for_procdecls_aux(procdecls, toppredv :: seqvars) 
}

/**
 * Applies only to a strong diamond whose program is a call. Any procedure in the mutually
 * recursive group without a suitable predicate variable makes the whole test fail.
 */
def proc_fix_is_possible(phi1 : Expr,seqvars : List[Xov], devinfo:Devinfo, 	gennewvarsp : Boolean) : List[(Procdecl, Xov)] = 
if ( ! phi1.sdiap || ! phi1.prog.callp)  fail
else {
 val topproc = phi1.prog.proc
 val specvs = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
 val vs = detunion_eq(seqvars,specvs )
 val toppredv = predvar_of_procmode(topproc, vs, Nil, gennewvarsp) 
 val procdecls = devinfo.devinfounit.specdecls map(_.declprocdecl)
 val procdeclli = all_mutrec_with_p(topproc, procdecls) 
 if(gennewvarsp)
 	predvars_for_procdecls(procdeclli, vs,seqvars, topproc, toppredv)
 else
 	// Without fresh names, existing variables are looked up independently for each procedure, so
 	// two procedures may share one.
 	procdeclli map ((pd : Procdecl) => (pd, if(pd.proc == topproc) toppredv else predvar_of_procmode(pd.proc, vs, Nil, false) ))
}

/**
 * Runs the applicability check without creating fresh names and returns false if the check fails.
 */
def proc_fix_pred(seqvars : List[Xov])(phi:Expr,devinfo:Devinfo) : Boolean = 
   orl({proc_fix_is_possible(phi,seqvars,devinfo,false); true},false);

/**
 * Produces: the conjunction, over the group, of "for all parameters, if the strong diamond of the
 * rewritten body with postcondition true holds, then the procedure's predicate holds", implying
 * the called procedure's predicate on the actual arguments.
 */
def proc_fix_fma(stm : PExpr, phi:Expr, pdpredv_list : List[(Procdecl, Xov)]) : Expr = {
   val pds = fsts(pdpredv_list)
   val predvs = snds(pdpredv_list)
   val ps = pds.map(_.proc)
   val fpl_li = pds.map(_.fpl)
   val valparams_li = fpl_li map (_.fvalueparams)
   val varparams_li = fpl_li map (_.fvarparams)
   val body_li = pds map (_.prog)
   // Parameters are value parameters followed by var parameters. The Proc argument is unused.
   val params_li = Map3((p : Proc, valparams : List[Xov], varparams : List[Xov]) => valparams ::: varparams,
		ps, valparams_li, varparams_li )
   val predap_li = Map2((fct : Expr, termlist : List[Expr]) => mkap(fct, termlist), predvs, params_li )
   // Each body is rewritten by calls_to_choose with the pairing of every procedure to its
   // predicate variable.
   val sbody_li = body_li.map(_.calls_to_choose(Map2(((_ : Proc), (_ : Xov)), ps, predvs)))
   val quants =
 	Map2((sbody : PExpr, predap : Expr) => {
	// The terms of predap are the formal parameters, which is why they can be bound as variables.
	mkall(predap.termlist.asInstanceOf[List[Xov]],
       		mkimp(mksdia(sbody, true_op, ExceptionSpecification.default_dia),
	     	predap))
	}, sbody_li, predap_li )
   val pstm = stm.proc 
   val aplstm = stm.apl 
   val avalstm = aplstm.avalueparamsAsExprs
   val avarstm = aplstm.avarparams
   // Selects the predicate variable paired with the procedure of the leading call.
   val predvar = predvs(indexOf_eq(ps,pstm)+1 - 1)
   val resphi0 = mkap(predvar, avalstm:::avarstm)
   // When the remaining formula is true the box conjunct would add nothing, so only the predicate
   // application is kept.
   val resphi = if(phi.truep) 
   	       resphi0
	       else
   	        mkcon(resphi0, mkbox(stm, phi, ExceptionSpecification.default_box))
   mkimp(FormulaFct.mk_conjunction(quants), resphi)
}

/**
 * Uses fresh predicate variables. On the left they are universally bound, and on the right they
 * stay free.
 */
def modify_proc_fix_fun(seqvars : List[Xov],antp : Boolean)(phi:Expr,restseq:Seq,devinfo:Devinfo) : List[Expr] = {
   val stm = phi.leading_seq_stm_phi
   val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
   val pdpredv_list = 	proc_fix_is_possible(phi,seqvars,devinfo, true)
   val resphi0 = 	proc_fix_fma(stm, fma, pdpredv_list)
   List(if(antp) All(snds(pdpredv_list), resphi0) else resphi0)
}

def proc_fix_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_right(proc_fix_pred(x0.vars))(x0, x1, x2, x3)
def proc_fix_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_left(proc_fix_pred(x0.vars))(x0, x1, x2, x3)

def proc_fix_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_right(proc_fix_pred(x0.vars))(x0, x1, x2)
def proc_fix_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_left(proc_fix_pred(x0.vars))(x0, x1, x2)

def proc_fix_r_rule_arg(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
gen_r_rule_arg_nosplit("proc fix right", modify_proc_fix_fun(x0.vars, false))(x0, x1, x2, x3, x4)
def proc_fix_l_rule_arg(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
gen_l_rule_arg_nosplit("proc fix left", modify_proc_fix_fun(x0.vars, true))(x0, x1, x2, x3, x4)

def proc_fix_r_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_right("proc fix right", proc_fix_pred(x0.vars), proc_fix_r_rule_arg)(x0, x1, x2, x3)
def proc_fix_l_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_left("proc fix left", proc_fix_pred(x0.vars), proc_fix_l_rule_arg)(x0, x1, x2, x3)


// While fix
def while_fix_is_possible(phi1 : Expr,seqvars : List[Xov],seqallvars : List[Xov],
			 devinfo:Devinfo, gennewvarp : Boolean) : Xov = 
// Applies only to a strong diamond whose program is a while loop. Unlike the procedure case,
// flexible variables are not excluded here.
if ( ! phi1.sdiap || ! phi1.prog.whilep)  fail
else {
 val vs = detunion_eq(seqvars, devinfo.devinfosysinfo.sysdatas.dataspec.specvars) 
 val predvs = vs filter (v => v.typ.funtypep && (v.typ.typ eq bool_type)) 
 val whilevs = phi1.prog.vars
 val argtys = whilevs map (_.typ)
 // With fresh names, the candidate's type list is compared with order_equal, a candidate named "W"
 // is preferred, and the new variable only avoids seqvars. Otherwise an existing variable is found
 // with set_equal_eq.
 if(gennewvarp) {
	val okpredvs = predvs filter (predv => order_equal(predv.typ.typelist, argtys))
	if (okpredvs.isEmpty) fail
	else{
		val okpredv = orl(find((v : Xov) => "W" == v.xovsym.name, okpredvs), 
				    okpredvs.head)
		newxov(okpredv.xovsym.name, okpredv.typ, false,
				  seqvars, seqvars, true) 
	} 
 } 
 else find((predv : Xov) => set_equal_eq(predv.typ.typelist, argtys), predvs)
}

def while_fix_pred(seqvars : List[Xov], seqallvars : List[Xov])(phi:Expr,devinfo:Devinfo) : Boolean = 
   orl({while_fix_is_possible(phi,seqvars, seqallvars,devinfo,false); true}, false);

private def while_fix_fma(stm : PExpr, phi:Expr, predv : Xov) : Expr = {
   val vars = stm.vars
   // The loop variables are arranged to fit the predicate's argument types, so the application is
   // well typed.
   val args = sort_vars_to_types(vars, predv.typ.typelist)
   val predap = mkap(predv, args)
   // The result reads: if P holds for all args whenever (bxp -> <|body|> P) holds, then P holds
   // now, conjoined with [loop] phi unless phi is true.
   if (stm.bxp.exprp) {
       val bxp = stm.bxp.asInstanceOf[Expr]
       val sdiafma = 	mkimp(bxp, mksdia(stm.prog, predap, ExceptionSpecification.default_dia))
       val precond = 	mkall(args, mkimp(sdiafma, predap))
       mkimp(precond, if (phi.truep) predap else mkcon(predap, mkbox(stm, phi, ExceptionSpecification.default_box))) 
   } else throw Typeerror(xformat("Error in Procomega: bxp should be an Expr but is ~A.",stm.bxp))
}

def modify_while_fix_fun(seqvars : List[Xov],
		seqallvars : List[Xov], antp : Boolean)
		(phi:Expr,restseq:Seq,devinfo:Devinfo) : List[Expr] = {
   val stm = phi.leading_seq_stm_phi
   val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
   // The predicate variable is fresh. On the left it is universally bound, and on the right it
   // stays free.
   val predv = 	while_fix_is_possible(phi,seqvars,seqallvars,devinfo, true)
   val resphi0 = 	while_fix_fma(stm, fma, predv)
   List(if(antp) All(List(predv), resphi0) else resphi0)
}

/**
 * Every while fix wrapper passes the sequent's vars and allvars to the predicate or the modify
 * function.
 */
def while_fix_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_right(while_fix_pred(x0.vars, x0.allvars))(x0, x1, x2, x3)
def while_fix_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
	   gen_test_arg_left(while_fix_pred(x0.vars, x0.allvars))(x0, x1, x2, x3)
def while_fix_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_right(while_fix_pred(x0.vars, x0.allvars))(x0, x1, x2)
def while_fix_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
	   gen_test_left(while_fix_pred(x0.vars, x0.allvars))(x0, x1, x2)

def while_fix_r_rule_arg(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
	   gen_r_rule_arg_nosplit("while fix right", 
			modify_while_fix_fun(x0.vars, x0.allvars, false))(x0, x1, x2, x3, x4)
def while_fix_l_rule_arg(x0 : Seq, x1 : Goalinfo, 
				  x2: Testresult, x3 : Devinfo,x4 : Rulearg) : Ruleresult =
	   gen_l_rule_arg_nosplit("while fix left", 
			modify_while_fix_fun(x0.vars, x0.allvars, true))(x0, x1, x2, x3, x4)

/**
 * The right and left rule variants differ only in the rule name and in the generic helper they
 * call.
 */
def while_fix_r_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_right("while fix right", while_fix_pred(x0.vars, x0.allvars),
				 while_fix_r_rule_arg)(x0, x1, x2, x3)
	def while_fix_l_rule(x0 : Seq, x1 : Goalinfo, 
				   x2: Testresult, x3 : Devinfo) : Ruleresult =
	   gen_rule_left("while fix left",  while_fix_pred(x0.vars,x0.allvars),
				 while_fix_l_rule_arg)(x0, x1, x2, x3)
}
