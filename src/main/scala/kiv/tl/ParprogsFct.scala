/*
 * Helpers for temporal-logic proof steps on interleaved parallel programs. They split a formula
 * into its tl_condp conjuncts and the rest, and test a matched expression with blockedp. They
 * rename double-primed variables into fresh static ones for an interleaving step. They flatten and
 * select the components of unlabelled interleavings, build a 'sync' predicate, and read off the
 * values that conjuncts give to primed variables.
 */
package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, OpXovConstrs, PExpr, Type, Variables, Xov}
import kiv.mvmatch.{PatExpr, PatPair, PatVl}
import kiv.mvmatch.PatPair.toPatPair
import kiv.prog.{IntPar, PrecLeft, PrecRight, PrecSame, Prog, ProgConstrs}
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, GlobalOptions, Primitive}
import kiv.expr.FreeVars._
import kiv.util.Primitive._
import kiv.tl.Param.{Paramfun, mksparam_tst}

object ParprogsFct {

/***********************************
TL Transformations Steps
***********************************/

  /*The splitting function for the seq_cndtst_sp transformation*/
  def param_split_cnd_tst(phi : Expr) : () => (Expr, Expr) = {
     // Conjuncts are examined one by one, so nested conjunctions in phi become a flat list here.
     val phis0 = phi.split_conjunction
     val (taus,phis) = phis0.partition(x => x.tl_condp)
     // Fails when no conjunct is a tl_condp. Otherwise it returns a thunk, so both conjunctions
     // are built only when the split is used.
     if (taus.isEmpty) throw Basicfuns.fail else  {
     () => (FormulaFct.mk_conjunction(taus), FormulaFct.mk_conjunction(phis))   
     }
  } 
  
  def par_sparam_blockedp(mblck : PatExpr) : Paramfun = {
    mksparam_tst(mblck, (phi : Expr) => phi.blockedp)
  }

/***********************************
state transformations
***********************************/

  /*(if necessary) renames the local variables*/
  def par_ilv_stp_param_app(state : Tlstate[(Expr,((Expr,Expr),Expr))]) : Tlstate[(List[Xov],(Expr,Expr))] = {
    // The state object carries a blocked flag plus the formulas tau, phi and psi.
    val (blockedp,((tau,phi),psi)) = state.st_obj
    val devinfo = state.st_devinfo
    val ys2 = tau.dprimedvars
    // Free variables of all three formulas are forbidden, so the chosen static variables cannot
    // clash with any of them.
    val forbs = free_exprlist(List(tau,phi,psi))
    val pats = state.st_vars
    val xs2 = Variables.get_new_static_vars_if_needed (ys2,pats,forbs,devinfo)
    // Pairs each double-primed form of a variable with its static replacement at the same
    // position, e.g. y'' with x.
    val theta = ys2.map(x => ExprConstrs.mkdprime(x)).zip(xs2)
    val tau0 =
      // The definedness option selects the exception-aware variant of the step application on tau.
      if (GlobalOptions.tlwithdefinedness) 
        SeqStepLast.seq_exc_stp_app_fma(tau, theta, blockedp, devinfo)
      else   
        SeqStepLast.seq_noexc_stp_app_fma(tau, theta, blockedp, devinfo)
    // Map2 walks ys2 and xs2 in step and equates each y with its x, so both lists must have the
    // same length.
    val phi0 = FormulaFct.mk_conjunction(Primitive.Map2((x : Xov, y : Xov) => Exprfuns.mkeq(x, y), ys2, xs2))
    // Only the new variables and the two formulas are kept; psi and the flag are not passed on.
    state.setSt_obj((xs2,(tau0,phi0)))
  }

  def par_ilv_stp_sparam(blockedp : PatExpr,
                         mtau : PatExpr, mphi : PatExpr, mpsi : PatExpr,
                         mvl : PatVl, mtau0 : PatExpr, mphi0 : PatExpr) : Paramfun =
  // The state must match (blockedp, ((mtau, mphi), mpsi)). The result of par_ilv_stp_param_app is
  // then matched against (mvl, (mtau0, mphi0)).
  Param.mksparam_state_app(
                (blockedp,PatPair(PatPair(mtau,mphi),mpsi)),
                (mvl,PatPair(mtau0,mphi0)),
                par_ilv_stp_param_app)
                
  
/***********************************
TL Transformations Formulas
***********************************/

  /*The function that computes for a given program the list of concurrent components*/
  def tl_split_interleave(prg : PExpr) : List[PExpr] = 
    // Only interleavings with PrecSame and both labels false are flattened, left side first. For
    // example, (A ||| B) ||| C yields [A, B, C].
    if(prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame) && prg.lbl1.falsep && prg.lbl2.falsep)
      tl_split_interleave(prg.prog1) ::: tl_split_interleave(prg.prog2)
    else List(prg)

  /*The function that computes for a given program the number of concurrent components*/
  def tl_count_interleave(prg : PExpr) : Int = tl_split_interleave(prg).length

  /*choose one of the concurrent components*/
  def tl_choose_interleave_pexpr(no : Int, prg : PExpr) : PExpr =
    // no is a 1-based index into the flattened components. left_no says how many of them lie in
    // prog1.
    if(prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame)) {
      val left_no = tl_count_interleave(prg.prog1)
      // With (A ||| B) ||| C and no = 3, left_no is 2, so it recurses right with 1 and picks C,
      // marked PrecRight. Labels become false_op and fairness is kept.
      if(no>left_no) ProgConstrs.mkintpar(GlobalSig.false_op,prg.prog1,GlobalSig.false_op,tl_choose_interleave_pexpr(no-left_no,prg.prog2),prg.asInstanceOf[IntPar].fair,PrecRight)
      else ProgConstrs.mkintpar(GlobalSig.false_op,tl_choose_interleave_pexpr(no,prg.prog1),GlobalSig.false_op,prg.prog2,prg.asInstanceOf[IntPar].fair,PrecLeft)
      }
    else prg

  /*choose one of the concurrent components*/
  def tl_choose_interleave(no : Int, prg :  Prog) : Prog =
    // Same selection as tl_choose_interleave_pexpr, applied to a Prog; the inner recursion uses
    // the PExpr version.
    if(prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame)) {
      val left_no = tl_count_interleave(prg.prog1)
      if(no>left_no) ProgConstrs.mkintpar(GlobalSig.false_op,prg.prog1,GlobalSig.false_op,tl_choose_interleave_pexpr(no-left_no,prg.prog2),prg.asInstanceOf[IntPar].fair,PrecRight)
      else ProgConstrs.mkintpar(GlobalSig.false_op,tl_choose_interleave_pexpr(no,prg.prog1),GlobalSig.false_op,prg.prog2,prg.asInstanceOf[IntPar].fair,PrecLeft)
      }
    else prg

    def mksync(v : Expr, x1 : Expr, x2 : Expr, vp : Expr) : Expr = {
                val ty = v.typ
                // All four arguments get v's type, and the predicate returns bool.
                val sync_ty = Type.mkfuntype(List(ty, ty, ty, ty), GlobalSig.bool_type)
                ExprConstrs.mkopap(OpXovConstrs.makeop('sync, sync_ty), List(v, x1, x2, vp))
        }

   
  /*collects from the conjuncts of tau the values given to the primed variables of vs;
    conjuncts that give none are dropped*/
  def find_equations_for_primed_variables(vs : List[Xov], tau : Expr) : List[(Xov, Expr)] = mapremove((phi : Expr) =>
    		if ((phi.eqp || phi.equivp) && phi.term1.primep && vs.contains(phi.term1.vari) && 
    		    phi.term2.tl_condp) (phi.term1.vari,phi.term2)
    		else if ((phi.eqp || phi.equivp) && phi.term2.primep && vs.contains(phi.term2.vari) &&
    		    phi.term1.tl_condp) (phi.term2.vari,phi.term1)
    		else if (phi.primep && vs.contains(phi.vari)) (phi.vari,GlobalSig.true_op)
    		else if (phi.negp && phi.fma.primep && vs.contains(phi.fma.vari)) (phi.fma.vari,GlobalSig.false_op)
    		else throw Basicfuns.fail)(tau.split_conjunction)
  
}
