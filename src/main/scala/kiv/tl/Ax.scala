/*
 * Axiom rules for the tl fragment: "ax true" rewrites a sequent's goal to true when that goal
 * occurs as a conjunct of its environment, and "ax false" rewrites it to false when the goal's
 * negation occurs there. Each rule is built once with pprimrule from match and result patterns
 * plus a test. It is then exposed both as a Tlrule and as a plain state function, and prop_ax
 * tries both.
 */
package kiv.tl

import kiv.expr._
import kiv.util._
import kiv.tl.OperatorFct._
import kiv.tl.Genrule._
import kiv.tl.Param._
import kiv.mvmatch._
import kiv.signature.GlobalSig._

object Ax {
//Rules for the tl fragment

/* axioms */

def member_con(phi : Expr,env : Expr) : Boolean =  
        { if (env.conp) (member_con(phi,env.fma1) ||  member_con(phi,env.fma2))  
           else phi==env }

def ax_true_tst(in : Tlseq) :Boolean =
 { val env : Expr =  in.tlseq_env
   val phi : Expr = in.tlseq_expr
   // A goal that is already true or false is sent to Basicfuns.fail instead of being matched.
   if (phi.falsep || phi.truep ) Basicfuns.fail
    else member_con(phi,env) }

val ax_true0 =
 pprimrule ("ax true",new PatTlseq(envmv, phimv),new PatTlseq(envmv,true_op),mksparam_tst(new PatTlseq(envmv, phimv),ax_true_tst));

val ax_true = new Tlrule [Tlseq,Tlseq](ax_true0.primr_hash,ax_true0.primr_name,
      state =>
      {val rulearg =  ax_true0.primr_testfunc(state)
       // The test runs when the rule list is built, while the application is deferred inside the
       // thunk.
       List((ax_true0.primr_name,() =>   ax_true0.primr_appfunc (state, rulearg)))} )

def ax_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
  {val rulearg =  ax_true0.primr_testfunc(state)
   val rulestate =   ax_true0.primr_appfunc (state, rulearg)
   rulestate}

def ax_primmlem_pre (name : String,lem : PatExpr )     = 
// Builds a lemma rule whose closing step is ax_true_fun.
primr_set_name(name,primr_mlem_pre(name,lem,rfun_opt(ax_true_fun)))

def ax_primpmlem_pre (name : String,lem : PatExpr ,sparam: Paramfun )     = 
primr_set_name(name,primr_pmlem_pre(name,lem,sparam,rfun_opt(ax_true_fun)))

def ax_false_tst(in : Tlseq) :Boolean =
 { val env : Expr =  in.tlseq_env
   val phi : Expr = in.tlseq_expr
   if (phi.falsep || phi.truep ) Basicfuns.fail
    else member_con(Exprfuns.mkneg(phi),env) }

val ax_false0 =
 pprimrule ("ax false",new PatTlseq(envmv, phimv),new PatTlseq(envmv,false_op),mksparam_tst(new PatTlseq(envmv, phimv),ax_false_tst));

val ax_false = new Tlrule [Tlseq,Tlseq](ax_false0.primr_hash,ax_false0.primr_name,
      state =>
      {val rulearg =  ax_false0.primr_testfunc(state)
       List((ax_false0.primr_name,() =>   ax_false0.primr_appfunc (state, rulearg)))} )

def ax_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
  {val rulearg =  ax_false0.primr_testfunc(state)
   val rulestate =   ax_false0.primr_appfunc (state, rulearg)
   rulestate}

val prop_ax = r_set_name("ax",r_or2 (ax_true,ax_false))

def prop_ax_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq]  = rfun_or2(ax_true_fun,ax_false_fun)(x0)

}
