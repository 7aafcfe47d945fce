/*
 * Helpers for finding variable instantiations. They split formulas into weighted atomic parts,
 * merge substitutions, and pick which of two terms is the variable side. They also sort formulas
 * by kind, value clauses and work out a weight border. Matching runs acmatch_expr and then
 * matched_inst, which keeps only allowed bindings and throws fail otherwise. Results are merged by
 * combining each new result with each old one and inserting the combination into a ranked list
 * holding at most 20 formula results or 10 clause results.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.{Heuinteractivetype, Heutype}
import kiv.proof.Seq
import kiv.rewrite.ACIList
import kiv.simplifier.Selvarterm
import kiv.util.Basicfuns.fail
import kiv.util.ListFct.remove_element
import kiv.signature.GlobalSig
import kiv.expr
import kiv.util.Primitive
import Primitive.{fsts,maxlist,remove_equal_once,find}
import kiv.util.Basicfuns
import scala.annotation.tailrec

object FindInstsBasic{
  /**
   * Splits equivalences, disjunctions, conjunctions and implications down to depth 2, dividing the
   * weight between the two sides. For example, weight 5 gives 3 to the left and 2 to the right.
   * Weight 1 gives 1 to each side, so the parts can sum to more than the input. A negation is
   * unwrapped and restarts the depth at 0.
   */
  def split_to_atomic(phi:Expr, weight: Int, level : Int = 0) : List[(Expr,Int)] =
  { if (level>=2) return List((phi, weight))
    if (phi.equivp|| phi.disp||phi.conp||phi.impp)
    { val w20 = weight/2; val w10= weight-w20
      val w1 = if (w10==0) 1 else w10
      val w2 = if (w20==0) 1 else w20
      split_to_atomic(phi.fma1, w1,level+1) ::: 
        split_to_atomic(phi.fma2, w2, level+1)
   }
    else if (phi.negp) split_to_atomic(phi.fma, weight, 0)
    else if (phi.itep&&phi.fma2.typ==GlobalSig.bool_type)
    { val w20 = weight/3; val w10= weight-w20
      val w1 = if (w10==0) 1 else w10
      val w2 = if (w20==0) 1 else w20
      split_to_atomic(phi.fma1, w1,level+1) ::: 
        split_to_atomic(phi.fma2, w2, level+1):::
        split_to_atomic(phi.fma3, w2, level+1)
   }
    else List((phi,weight))
  }	

  /**
   * Unites both substitution maps and both type maps. A binding from instl2 is added only when its
   * variable is unbound in instl1; the same variable bound to a different term or type throws
   * fail.
   */
  def melt_instl(instl1:Instlist, instl2:Instlist) : Instlist = {
    var ressubst=instl1.subst
    for ((x,t)<-instl2.subst) {
    	val optt1 = instl1.subst.get(x)
   	if (optt1.isEmpty) ressubst=ressubst + (x->t)
    	else if (optt1.get!=t) throw fail }
    var restysubst=instl1.tysubst
    for ((tyv,ty)<-instl2.tysubst) {
    	val optty1 = instl1.tysubst.get(tyv)
   	if (optty1.isEmpty) restysubst=restysubst + (tyv->ty)
    	else if (optty1.get!=ty) throw fail }
    Instlist(ressubst,restysubst) }

  
  /**
   * Puts the term with the greater term_height first; equal heights of 0 throw fail. At equal
   * nonzero height, the term whose function type has fewer argument types comes first, and a full
   * tie keeps (tau, sigma).
   */
  def sel_default (tau:Expr,sigma:Expr): (Expr,Expr) = {
    val term_tau=tau.term_height; val term_sigma=sigma.term_height
    if (term_tau>term_sigma) (tau,sigma)
    else if (term_sigma>term_tau) (sigma,tau)
    else if (term_sigma==0) throw fail
    else {val vars_tau=tau.fct.typ.typelist.length; val vars_sigma=sigma.fct.typ.typelist.length
          if (vars_tau>vars_sigma) (sigma,tau)
	  else if (vars_sigma>vars_tau) (tau,sigma)
	  else (tau,sigma)}
  }
  
  /**
   * Both terms must be function applications, else fail. A term that contains the other goes
   * first. A term headed by a constructor, or failing that a pseudo-constructor, goes second. When
   * both sides match the same test, or neither matches any, sel_default decides.
   */
  def sel_var_term (tau:Expr, sigma:Expr, svt:Selvarterm) : (Expr,Expr) =
    if (!(tau.fcttermp&&sigma.fcttermp)) throw fail 
    else if (tau.subtermp(sigma)) (sigma,tau)
    else if (sigma.subtermp(tau)) (tau,sigma)
    else if (svt.svtconstrs.contains(tau.fct))
      (if (svt.svtconstrs.contains(sigma.fct)) sel_default(tau,sigma)
       else (sigma,tau))
    else if (svt.svtconstrs.contains(sigma.fct)) (tau,sigma)
    else if (svt.svtpseudoconstrs.contains(tau.fct))
      (if (svt.svtpseudoconstrs.contains(sigma.fct)) sel_default(tau,sigma)
       else (sigma,tau))
    else if (svt.svtpseudoconstrs.contains(sigma.fct)) (tau,sigma)
    else sel_default(tau,sigma)

  def sum_values[A](valuedfmalist: List[(A, Int)]) : Int =
   (0/:valuedfmalist)({case (sum,(_,v)) => v+sum})

  @tailrec
  def which_pos (value:Int, restresults: List[Instres], pos: Int) : Int =
   if (restresults==Nil) pos
   else if (sum_values(restresults.head.notmatchedfmas)<value) pos
        else which_pos (value, restresults.tail, 1+pos) 

  /**
   * Files each formula by its kind after stripping one negation, keeping input order. A
   * true-flagged unnegated equation between two distinct variables whose left side is not yet
   * listed also adds the left variable to fsvarlist and the right one to fsrepllist at the same
   * position. Boxes are turned into diamonds with box_to_dia.
   */
  def distinct_fmalists (fmas : List[(Expr,Boolean)]) : Fssorted = 
    if (fmas == Nil) Fssorted(Nil, Nil, Nil, Nil, Nil, Nil, Nil)
    else { val firstfma = fmas.head
	   val xfirstfma = firstfma._1; val posfma = if(xfirstfma.negp) xfirstfma.fma else xfirstfma; val restfmas= fmas.tail
	   val distinctrest = distinct_fmalists(restfmas)
	   if (posfma.eqp)
	   {val newfssorted = distinctrest.copy(fseqs=firstfma::distinctrest.fseqs)
            if(firstfma._2&&xfirstfma.eqp
	       &&xfirstfma.term1.xovp&&xfirstfma.term2.xovp
	       &&xfirstfma.term1!=xfirstfma.term2
	       &&(!distinctrest.fsvarlist.contains(xfirstfma.term1)))
            newfssorted.copy(fsvarlist=xfirstfma.term1.asInstanceOf[Xov]::distinctrest.fsvarlist,
                             fsrepllist=xfirstfma.term2.asInstanceOf[Xov]::distinctrest.fsrepllist)
	    else newfssorted }
	   else if (posfma.predp)
	   distinctrest.copy(fspreds=firstfma::distinctrest.fspreds)
	   else if (posfma.bxpp)
	   distinctrest.copy(fsbxps=firstfma::distinctrest.fsbxps)
	   else if (posfma.diap)
	   distinctrest.copy(fsdias=firstfma::distinctrest.fsdias)
	   else if (posfma.sdiap)
	   distinctrest.copy(fsdias=firstfma::distinctrest.fsdias)
	   else if (posfma.boxp)
	   distinctrest.copy(fsdias=(firstfma._1.box_to_dia,firstfma._2)::distinctrest.fsdias)
	   else
	   distinctrest.copy(fsrest=firstfma::distinctrest.fsrest)
	 }

  /**
   * Formulas are ordered by descending calc_value, with more variables first on ties; clauses are
   * then ordered by descending weight sum.
   */
  def make_valued_clauses[A](clauses : List[List[Expr]], heuristictyp:A) : List[List[(Expr,Int)]] = 
  {val sortandval_fma = clauses.map { cls =>
	   cls.map (formula => (formula,formula.calc_value)).
           sortWith ((fm1,fm2) => fm1._2>fm2._2||
		     fm1._2==fm2._2&&fm1._1.allvars.length>fm2._1.allvars.length) }
   val val_cl = sortandval_fma.map(cls => (cls,sum_values(cls)))
   val sort_val_cl = val_cl.sortWith ((cl1,cl2) => cl1._2>cl2._2)
   fsts(sort_val_cl)
  }

  /**
   * Same sum as sum_values, but counts 0 for each formula satisfying plfmap.
   */
  def sum_dias(valuedfmalist: List[(Expr,Int)]) : Int =
    (0/:valuedfmalist)({case (sum,(fm,v)) => (if (fm.plfmap) 0 else v)+sum})

  /**
   * plfactor is 7 below 8 formulas or when interactive; otherwise it is 3, or 5 for 8 to 11
   * formulas when diamonds are ignored. diafactor is 10 when diamonds are ignored, else 7, or 3
   * for at least 8 formulas in a non-interactive run. For 4 formulas, plsum 20, diasum 10 and
   * equivsum 0, the border is max(1+maxvalue, 14+7+1).
   */
  def calc_border[A](valuedclauses : List[List[(Expr,Int)]], ignorediasp : Boolean, heuristictyp:Heutype, seq : Seq, sorted : A, equivsum:Int) : Int=
  { val valuedfmalist = Primitive.mk_union(valuedclauses); val totalsum = sum_values(valuedfmalist); val maxvalue=maxlist(Primitive.snds(valuedfmalist))
    val diasum = sum_dias (valuedfmalist); val plsum = totalsum-diasum; val anzfmas = seq.ant.length+seq.suc.length 
    val plfactor=if(anzfmas>=8) if(heuristictyp==Heuinteractivetype) 7 else if (ignorediasp)
    	   	 	     		     			   (if(anzfmas>=12) (if(heuristictyp==Heuinteractivetype) 5 else 3)
		 	     	  		       	   else 5) else 3 else 7
    val diafactor=if(ignorediasp) 10 else if(anzfmas>=8) (if(heuristictyp==Heuinteractivetype) 7 else 3) else 7
    (1+maxvalue) max  ((plfactor*plsum)/10+(diafactor*diasum)/10+(1+equivsum))  }

def notmatched_union[A](notmatched1: List[(A,Int)], notmatched2: List[(A,Int)]) : List[(A,Int)] = 
  // Entries only in notmatched2 are kept. A shared key takes the larger weight, and one match
  // is removed from notmatched2.
  if (notmatched1==Nil) notmatched2
  else { val notm1 = notmatched1.head
         Basicfuns.orl 
	 { val notm2 = find ((x: (A,Int)) => notm1._1==x._1, notmatched2)
        (notm1._1,notm1._2 max notm2._2)::
             notmatched_union (notmatched1.tail, remove_equal_once(notm2,notmatched2))} (notm1::notmatched_union (notmatched1.tail, notmatched2))
  }

/**
 * True when both variable/term lists hold the same pairs in any order. Each matched pair is
 * removed from the second lists by its 1-based position, so the second lists must empty exactly
 * when the first does.
 */
@tailrec
def equal_substl_h[A,B] (vli1 : List[A], tli1 : List[B],
    		vli2 : List[A], tli2 : List[B]) : Boolean =
  if (vli1==Nil) {vli2==Nil}
      else
	{val pos = vli2.indexOf(vli1.head)+1
  	if (pos==0) false
     	else if (tli1.head!=tli2(pos-1)) false
     	else equal_substl_h(vli1.tail, tli1.tail,
                            remove_element(pos)(vli2),
                            remove_element(pos)(tli2))
	}

/**
 * Only pairwise combinations are kept, not the inputs themselves. A combination that throws fail
 * is skipped, and at most 20 survive, ordered by unmatched weight.
 */
def merge_fma_results (vars: List[Xov], newresults : List[Instres], oldresults : List[Instres], border:Int) : List[Instres] = 
  newresults.foldLeft(Nil : List[Instres]) 
    { case (mergedresults1, newresult) =>
  	oldresults.foldLeft(mergedresults1)
  	  { case (mergedresults2, oldresult) =>
  	    Basicfuns.orl (newresult.combine_fma_res(vars, oldresult, border).insert_fma_result(mergedresults2, 20)) (mergedresults2) } }

/**
 * First inserts each new result alone into oldresults, then each combine_res of a new and an old
 * result, keeping at most 10.
 */
def merge_results[A,B] (newresults : List[Instres], oldresults : List[Instres], border:A, heuristictyp:B, vars:List[Xov]) : List[Instres] = 
  newresults.foldLeft
    { newresults.foldLeft(oldresults)
        { case (results,newresult) => newresult.insert_cl_result(results, 10, vars)} }
  { case (mergedresults1, newresult) =>
  	oldresults.foldLeft(mergedresults1)
  	  { case (mergedresults2, oldresult) =>
  	    Basicfuns.orl (newresult.combine_res(oldresult).insert_cl_result(mergedresults2, 10, vars)) (mergedresults2)} 
}

  // A binding for a variable outside vars must be the identity and is dropped, else fail. A
  // binding for a variable in vars is kept if the variable is not flexible or its term satisfies
  // unprimedplfmap, else fail.
  def matched_inst (vars: List[Xov], instli: Instlist) : Instlist = 
   { val fsu = instli.subst.filter
         { vt => val firstvar = vt._1; val firstterm = vt._2
               if (!(vars contains  firstvar)) {if (firstvar==firstterm) false else throw fail }
               else if (!firstvar.flexiblep) true
	            else if (firstterm.unprimedplfmap) true
	            else throw fail }
     Instlist(fsu,instli.tysubst) }

//the matched pattern is substterm, the one to match is cpterm, vars are the ones of substterm which must be instantiated
  def match_term (vars: List[Xov], substterm:Expr, cpterm:Expr, acilist : ACIList, tysubst: Map[expr.TyOv,expr.Type]=Map.empty) : Instlist =
   { val instl = cpterm.acmatch_expr(substterm)(acilist)(tysubst)._1
     matched_inst(vars, instl) }

  def inst_termlist (theterms:List[Expr], inst:Instlist) =
    theterms.map (ter => ter.inst(inst.subst)(inst.tysubst)(true)(false))

//the matched pattern is substterms, the one to match is cpterms, vars are the ones of substterm which must be instantiated
  def match_termlist (vars: List[Xov], substterms:List[Expr], terms:List[Expr], acilist : ACIList, tysubst: Map[expr.TyOv,expr.Type]=Map.empty) : Instlist =
    if(substterms==Nil) Instlist(Map.empty,tysubst)
    else {val (substfirst,substrest)= (substterms.head,substterms.tail)
          val (firstterm,restterms) = (terms.head,terms.tail)
          val instl = match_term (vars, substfirst, firstterm, acilist, tysubst) 
          val extinstl =
             match_termlist (Primitive.detdifference_eq(vars, instl.instvarlist),
	                 inst_termlist(substrest, instl), restterms, acilist, instl.tysubst)
          Instlist(instl.subst++extinstl.subst,extinstl.tysubst)
	}

  // Each candidate instantiation from weak_acimatch_expr is filtered through matched_inst, and
  // those throwing fail are dropped.
  def acimatch_bxp (vars: List[Xov], substbxp:Expr, cpbxp:Expr, acilist : ACIList) : List[(Instlist,Boolean)] = 
    { val instliclosing_li = substbxp.weak_acimatch_expr (cpbxp) (acilist)
      Primitive.mapremove[(Instlist,Boolean),(Instlist,Boolean)] ({case (instli,closing) => (matched_inst (vars, instli),closing)}) (instliclosing_li) }
 
}
