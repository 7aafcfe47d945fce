/*
 * Builds temporal formulas and program expressions through constructors that fold trivial operands
 * such as true, false and Laststep instead of creating a new node. It also symbolically executes a
 * procedure call inside a temporal program formula. test_callable accepts a formula whose body, or
 * leading statement, calls a declared procedure and whose var/out parameters are framed. It
 * returns the declaration and the top variables of the actual var and out parameters.
 * compute_call_result takes those results and replaces the call by the renamed, substituted
 * procedure body. check_nostep_recursion finds calls that can recurse without a step, and
 * print_error_cancel reports rejections in interactive mode.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs.{mkalw, mkall, mkap, mkdprime, mkex, mkprime, mkrgbox, mkrgdia, mkvarprogexpr}
import kiv.expr.Exprfuns.{mkeq, mkimp, mkneg}
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_disjunction}
import kiv.expr.FormulaPattern.{Eq, False, Neg, True}
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.prog._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{Basicfuns, Cancelerror, Primitive}
import kiv.util.Basicfuns.orl
import kiv.util.GlobalOptions.tlwithdefinedness

object TLFct {

	/**
	 * Conjoins one equation v = v' per variable, equating each listed variable with its primed
	 * copy.
	 */
	def Primedeqs(vs : List[Xov]) : Expr = mk_conjunction(vs.map(v => Eq(v, mkprime(v))))

	def mk_t_f_wnx(phi : Expr) : Expr =
		// A weak next of false simplifies to Laststep, and a weak next of true stays true.
		if(phi.truep) phi
		else if(phi.falsep) Laststep
			 else Wnx(phi)

	/**
	 * Formulas that are already invariant under always come back unchanged. Always of a weak next
	 * is pushed inside, so Alw(Wnx(false)) becomes mk_t_f_wnx(false), which is Laststep.
	 */
	def mk_t_f_alw(phi : Expr) : Expr = phi match {
		case True() => phi
		case False() => phi
		case Laststep => phi
		case LastExc(_) => phi
		case Alw(_) => phi
		case Ev(Alw(_)) => phi
		// Unless(f1, f2) is folded to always (f1 or f2), and Sustains to always of its second
		// argument.
		case Unless(f1, f2) => mk_t_f_alw(mk_t_f_disjunction(List(f1, f2)))
		case Sustains(_, f) => mk_t_f_alw(f)
		case Wnx(f) => mk_t_f_wnx(mk_t_f_alw(f))
		case _ => Alw(phi)
	}

	def mk_t_f_snx(phi : Expr): Expr =
		// A strong next of true becomes not Laststep, and false stays false.
		if(phi.falsep) phi
		else if(phi.truep) Neg(Laststep)
			 else Snx(phi)

	def mk_t_f_ev(phi : Expr) : Expr = phi match {
		case True() => phi
		case False() => phi
		case Ev(_) => phi
		// Eventually is pushed under a strong next: Snx(p) gives Snx(Ev(p)), and Snx(true) gives
		// Neg(Laststep).
		case _:Snx => mk_t_f_snx(mk_t_f_ev(phi.fma))
		case _ => Ev(phi)
	}

	def mk_t_f_unless(phi : Expr, psi : Expr) : Expr =
		// The order of the checks matters: psi is tested first, so Unless(false, true) yields
		// true. An always-formula phi turns the result into the plain disjunction phi or psi.
		if(psi.truep) psi
		else if(psi.falsep) mk_t_f_alw(phi)
			 else if(phi.falsep) psi
				  else if(phi.truep) phi
					   else if(phi.alwp) mk_t_f_disjunction(List(phi,psi))
						    else Unless(phi, psi)

	def mk_t_f_sustains(phi : Expr, psi : Expr) : Expr =
		// A true psi gives the true operator and a false psi the false operator. A false phi
		// leaves psi, and a true phi gives always psi.
		if(psi.truep) GlobalSig.true_op
		else if(psi.falsep) GlobalSig.false_op
			else if(phi.falsep) psi
				 else if(phi.truep) mk_t_f_alw(psi)
					  else Sustains(phi, psi)

	def mk_t_f_until(phi : Expr, psi : Expr) : Expr =
		// A psi that is true or false is returned as it is, as is psi under a false phi. Until
		// with a true phi reduces to eventually psi.
		if(psi.truep) psi
		else if(psi.falsep) psi
			 else if(phi.falsep) psi
				 else if(phi.truep) mk_t_f_ev(psi)
				 else Until(phi, psi)

	def mk_t_f_prefix(phi : Expr, psi : Expr) : Expr =
		// When phi is false or true, or when psi is false, phi itself is returned.
		if(phi.falsep) phi
		else if(psi.falsep) phi
			 else if(phi.truep) phi
			 else Tlprefix(phi, psi)

	def mk_t_f_pall(phi : Expr) : Expr =
		// Pall of a formula that is already a Pall, or of true or false, adds nothing.
		if(phi.truep) phi
		else if(phi.falsep) phi
			 else if(phi.pallp) phi
			 else Pall(phi)

	def mk_t_f_pex(phi : Expr) : Expr =
		if(phi.truep) phi
		else if(phi.falsep) phi
			 else if(phi.pexp) phi
			 else Pex(phi)

	def mk_t_f_star(phi : Expr) : Expr =
		// False and last-step arguments both collapse to Laststep.
		if(phi.truep) phi
		else if(phi.falsep) Laststep
			 else if(phi.lastp) Laststep
			      else Star(phi)

	def mk_t_f_exprprog (vlb : List[Xov], phi : Expr) : PExpr =
		// A Varprogexpr whose frame equals vlb as a set is unwrapped to its program rather than
		// wrapped again. The equality ignores order and duplicates.
		if(phi.varprogexprp && Primitive.set_equal_eq(phi.vl, vlb)) phi.asInstanceOf[Varprogexpr].prog
		else Exprprog(phi)

	def mk_t_f_varprogexpr(vl : List[Xov], prg : PExpr) : Expr =
		// Unwraps an Exprprog back to its formula, so vl is dropped in that case.
		if(prg.exprprogp) prg.fma
		else Varprogexpr(vl ,prg)

	def mk_t_f_let(vds : List[Vdecl], alpha : PExpr) : PExpr =
		// Declarations are dropped when the body is a false or last-step formula program, or when
		// there are none to add.
		if(alpha.exprprogp && alpha.fma.falsep) alpha
		else if(vds.isEmpty) alpha
			 else if(alpha.exprprogp && alpha.fma.lastp) alpha
			 else Let(vds, alpha)

	def mk_t_f_itllet(vds : List[Vdecl], alpha : PExpr) : PExpr =
		if(alpha.exprprogp && alpha.fma.falsep) alpha
		else if(vds.isEmpty) alpha
			 else if(alpha.exprprogp && alpha.fma.lastp) alpha
			 else Itllet(vds, alpha)


	def mk_t_f_rpar(alpha : PExpr, beta : PExpr) : PExpr =
		// A false operand absorbs the parallel composition, with alpha tested before beta. A
		// last-step operand is neutral and yields the other side.
		if(alpha.exprprogp && alpha.fma.falsep) alpha
		else if(beta.exprprogp && beta.fma.falsep) beta
			 else if(alpha.exprprogp && alpha.fma.lastp) beta
				  else if(beta.exprprogp && beta.fma.lastp) alpha
				  else Rpar(alpha,beta)


	def mk_t_f_spar(alpha : PExpr, beta : PExpr) : PExpr =
		if(alpha.exprprogp && alpha.fma.falsep) alpha
		else if(beta.exprprogp && beta.fma.falsep) beta
			 else if(alpha.exprprogp && alpha.fma.lastp) beta
				  else if(beta.exprprogp && beta.fma.lastp) alpha
				  else Spar(alpha,beta)

	def mktl_dnf(tau : Expr, blck : Expr, phi : Expr) : Expr =
		// Wraps the three arguments in an application of the tl_dnf operator; mktl_cnf does the
		// same with tl_cnf.
		mkap(GlobalSig.tl_dnf_op, List(tau, blck, phi))

	def mktl_cnf(tau : Expr, blck : Expr, phi : Expr) : Expr =
		mkap(GlobalSig.tl_cnf_op, List(tau, blck, phi))


	def mapping_freevars(map : List[(Expr, Expr)]) : List[Xov] =
		// Collects the free variables of both sides of every pair, keeping each variable once.
		Primitive.distinct_eq(Primitive.FlatMap((p : (Expr, Expr)) => p._1.vars ::: p._2.vars, map))

	def mapping_allvars(map : List[(Expr, Expr)]) : List[Xov] =
		Primitive.distinct_eq(Primitive.FlatMap((p : (Expr, Expr)) => p._1.allvars ::: p._2.allvars, map))

	def mapping_apply_exprs(xprs : List[Expr], theta : List[(Expr, Expr)]) : List[Expr] = xprs.map(xpr=>xpr.mapping_apply_expr(theta))

	/**
	 * A psi whose conjuncts are all trivial for the last step, including a psi with no conjuncts,
	 * is returned unguarded. Otherwise it is guarded by not Laststep.
	 */
	def mk_not_last_imp (psi : Expr) : Expr = {
		val psis = psi.split_conjunction
		if(psis.forall(_.is_trivial_last)) psi
		else mkimp(mkneg(Laststep), psi)
	}

	/**
	 * Depth-first search for a call cycle that has no intervening step. procsabove is the path so
	 * far, and a procedure without a declaration counts as calling nothing. When a callee is
	 * already on the path, the path plus that callee is returned; for P calling itself, check(P,
	 * Nil) gives List(P). An empty result from a callee counts as a failure, so the search moves
	 * on to the next callee, and Nil means no cycle was found.
	 */
	def check_nostep_recursion(aproc : Proc, procsabove : List[Proc], pdecls : List[Procdecl]) : List[Proc] =  {
		val procscalled = orl(ProgFct.get_procdecl_for_name_h(pdecls,aproc).prog.calledprocs_without_step,Nil)
		val procsaboverec = procsabove:+aproc
		if(!Primitive.disjoint_eq(procsaboverec,procscalled)) procsabove:+(Primitive.detintersection_eq(procsaboverec,procscalled).head)
		else orl(Primitive.tryf({ (aprocrec : Proc) =>
			val res = check_nostep_recursion(aprocrec,procsaboverec,pdecls)
				if(res.isEmpty) Basicfuns.fail else res
		}, procscalled), Nil)
	}


	/**
	 * Shows a warning dialog, then cancels by throwing Cancelerror. Its type Nothing lets it serve
	 * as an orl fallback.
	 */
	def print_error_cancel(msg : String): Nothing = {
		DialogFct.warn(msg)
		throw new Cancelerror(Nil)
	}

	//allow_nonflatp=true means allow all procedure declarations
	//interactivep = true means we are called from the GUI => give error message if something is wrong
	//leadingp = true means we are called on tlprog if phi is not a bf => test leading stm instead
	def test_callable (phi : Expr, devinfo : Devinfo, allow_nonflatp : Boolean, interactivep : Boolean, leadingp : Boolean) : (Anydeclaration, List[Xov], List[Xov]) = {
		// Rejections either fail through Basicfuns.fail or, in interactive mode, cancel with a
		// dialog message.
		if(!phi.tlprogfmap) Basicfuns.fail
		else {
			val bdy = if(leadingp) phi.leading_stm_tlphi else phi.prog
			if(!bdy.callp) Basicfuns.fail
			else {
				//We don't search for the proc in the current dev. Why?
				val pdecls0 = devinfo.devinfounit.specspec.get.specdecls ++ devinfo.devinfounit.specspec.get.specparamdecls
				val pdecls = pdecls0.map(_.declprocdecl)
				val pdecl0 = if(interactivep) orl(ProgFct.get_procdecl_for_name_h_2(pdecls0, bdy.proc),
					print_error_cancel(lformat("cannot execute step: calling ~A not possible (no declaration)", bdy)))
							else ProgFct.get_procdecl_for_name_h_2(pdecls0, bdy.proc)
				val pdecl = pdecl0.declprocdecl
				//check if this is a flat procedure
				if(!allow_nonflatp && !pdecl.is_flat_procedure(pdecls)) Basicfuns.fail
				else {
					// Formal var and out parameters must be flexible, because they are substituted
					// and assigned in the formula's program.
					val (ys,zs) = (pdecl.fpl.fvarparams,pdecl.fpl.foutparams)
					//static program variables in var/out params?
					if(!(ys:::zs).forall(_.flexiblep)) {
						if(interactivep) print_error_cancel(lformat("cannot execute step: calling ~A not possible (static variables in var/out params)", bdy))
						else Basicfuns.fail
					}
					else{
						val (ays,azs,vs) = (bdy.apl.avarparams,bdy.apl.aoutparams,phi.vl)
						// The top variables of the actual var/out arguments must lie in the frame
						// vl, since the call may change them.
						val (topys,topzs) = (ays.map(_.top_fctvar),azs.map(_.top_fctvar))
						if(!Primitive.subsetp_eq(topys:::topzs,vs)){
							System.err.println("nFV: " + Primitive.detdifference_eq(topys:::topzs,vs))
							if(interactivep) print_error_cancel(lformat("cannot execute call: non-framed variables ~A",Primitive.detdifference_eq(topys:::topzs,vs)))
							else Basicfuns.fail
						}
						else if(interactivep){
							// The call-cycle check only runs in interactive mode.
							val callcycle = check_nostep_recursion(bdy.proc, Nil, pdecls)
							if(!callcycle.isEmpty)
								print_error_cancel(lformat("calling ~A not possible (could give infinite loop with procedures ~A)",bdy,callcycle))
							else (pdecl0, topys, topzs)
						}
						else (pdecl0, topys, topzs)
					}
				}
			}
		}
	}

	/**
	 * Returns a formula in which the call is replaced by the procedure body.
	 */
	def compute_call_result (phi : Expr, decl : Anydeclaration, specname : String, lemname : String, topys : List[Xov], topzs : List[Xov], pats : List[Xov], forbs : List[Xov], leadingp : Boolean, leftp : Boolean) : Expr = {
		val (vs) = (phi.vl)
		val thecall = if(leadingp) phi.leading_stm_tlphi else phi.prog
		val aparams = thecall.apl
		val ts = aparams.avalueparamsAsExprs
		val (ays,azs) = (aparams.avarparams,aparams.aoutparams)
		val pdecl = decl.declprocdecl
		val fparams = pdecl.fpl
		val (fxs,fys,fzs) = (fparams.fvalueparams,fparams.fvarparams,fparams.foutparams)
		val body0 = pdecl.prog.removeIrrelevantAssertions(specname, lemname, pdecl.proc)
		// A precondition other than true is put in front of the body as a cut assertion.
		val body : PExpr = if(decl.pre!=GlobalSig.true_op) Comp(Assert.mkgencutassertprog(decl.pre), body0) else body0
		val _ = pdecl.proc
		val pats1 = Primitive.detunion_eq(phi.vars, pats)
		val forbs1 = Primitive.detunion_eq(phi.vars, forbs)
		// Fresh names for the formal value parameters avoid every variable of phi plus pats and
		// forbs. They are then added to both lists, so the fresh out-parameter names cannot clash
		// with them.
		val newxs = DefNewSig.new_xov_list(fxs, pats1, forbs1, true)
		val pats2 = Primitive.detunion_eq(newxs, pats1)
		val forbs2 = Primitive.detunion_eq(newxs, forbs1)
		val newzs = DefNewSig.new_xov_list(fzs, pats2, forbs2, true)
		// Only the flexible fresh value variables enter the new frame.
		val newfxs = newxs.filter(_.flexiblep)
		val newvs = Primitive.detunion_eq(Primitive.detunion_eq(vs, newfxs), newzs)
		// Formal value and out parameters are renamed to the fresh variables. Var parameters are
		// then substituted by the actual arguments, within the frame minus topys.
		val rbody = body.replace_prog(fxs:::fzs, newxs:::newzs, true)
		val sbody0 = rbody.tlsubst_pexpr(Primitive.detdifference_eq(vs,topys), fys, ays, true)
		val sbody =
			if(fzs.isEmpty) sbody0
			else {		//now we need to transfer the return values to the call parameters
				// After the body, a parallel assignment copies each fresh out variable back to its
				// actual out argument, using the form shift_var_term gives for it.
				val asgs = Primitive.Map2((az : Expr,fz : Xov) =>
					{ val (out,ter) = az.shift_var_term(fz); Asg(out,ter)},
					azs, newzs)
				Comp(sbody0, Parasg1(asgs)) }
		// One equation x' = x'' per fresh flexible variable.
		val alwEqs = (newfxs:::newzs).map(x0 => Eq(mkprime(x0), mkdprime(x0)))
		val newRely = {
			// With definedness on, these equations join phi's rely. A Varprogexpr has no rely, so
			// true is used there.
			if(tlwithdefinedness && !phi.varprogexprp) mk_conjunction(alwEqs:+phi.rely)
			else if(!phi.varprogexprp) phi.rely
				 else (GlobalSig.true_op) }
		val bdyexp : Expr =
			// In leading mode only the leading statement, frame and rely of phi are replaced.
			// Otherwise phi is rebuilt as the same kind (Varprogexpr, rgbox or rgdia) with the new
			// frame.
			if(leadingp) phi.repl_leading_stm_phi(Some(sbody), true).repl_frame(newvs).repl_rely_if_possible(newRely)
			else {
				if(phi.varprogexprp) mkvarprogexpr(newvs, sbody)
				else if(phi.rgboxp) mkrgbox(newvs, newRely, phi.guar, phi.inv, sbody, phi.fma, phi.exceptions)
					else mkrgdia(newvs, newRely, phi.guar, phi.inv, phi.run, sbody, phi.fma,phi.exceptions) }
		val conp = phi.varprogexprp
		// Fresh variables are quantified only for a Varprogexpr with leftp false (existential) or
		// for a box or diamond with leftp true (universal). For example, a box with leftp true
		// becomes all newxs, newzs.(eqs -> body).
		val noquantp = if(leftp) conp else !conp
		// One equation per value parameter between its fresh variable and the actual term, for
		// example x0 = t.
		val eqnewxsts = Primitive.Map2(mkeq _,newxs,ts)
		val coneqs =
			// The equations go under always, unless there are none or they already sit in the
			// rely.
			if(alwEqs.isEmpty || (tlwithdefinedness && !phi.varprogexprp)) eqnewxsts
			else mkalw(mk_conjunction(alwEqs)):: eqnewxsts
		val exbdy =
			if(conp) mk_conjunction(bdyexp::coneqs)
			else mkimp(mk_conjunction(coneqs),bdyexp)
		if(noquantp || (newxs.isEmpty&&newzs.isEmpty)) exbdy
		else {
			val vl = newxs:::newzs
			if(conp) mkex(vl,exbdy) else mkall(vl,exbdy) }
	}
}
