/*
 * Helpers mixed into PExpr, Structseq and StructseqWithFmainfos through self-types. The PExpr part
 * checks programs for run or step content, splits nested sequential compositions, and substitutes
 * variable equations into a formula. The Structseq part tests a structured sequent for being an
 * axiom, edits its eight formula lists (antecedent and succedent equations, predicates, others and
 * dl formulas), and combines sequents list by list. StructseqWithFmainfos repeats this for lists
 * of (formula, Fmainfo0) pairs, where duplicate and membership checks look only at the formula.
 * The set… and adjoin… methods return a sequent, while the dset… and dadjoin… ones call dset_
 * setters and return Unit.
 */
package kiv.simplifier

import kiv.expr._
import kiv.prog.{Comp, Prog}
import kiv.proof.Fmainfo0
import kiv.util.Primitive._
import kiv.util.{Basicfuns, Typeerror}
import Basicfuns._

trait SimplifyAuxPExpr {this:PExpr =>
  /**
   * An Expr answers through unprimedplfmap, and a PAp needs all of its parts to have a run, so a
   * PAp with no parts yields true.
   */
  def pexpr_has_run : Boolean = this match {
    case e:Expr => e.unprimedplfmap
    case p:Prog => p.prg_has_run
    case pa:PAp => pa.papexprs.forall(_.pexpr_has_run)
  }

 /**
  * Unlike pexpr_has_run, a PAp only needs one part with a step, so a PAp with no parts yields
  * false.
  */
 def pexpr_has_step : Boolean = this match {
    case e:Expr => e.unprimedplfmap
    case p:Prog => p.prg_has_step
    case pa:PAp => pa.papexprs.exists(_.pexpr_has_step)
  }

  // Walks down the left spine of a composition and rebuilds the right side. For example,
  // Comp(Comp(a,b),c).split_comp(d) becomes Comp(a,b).split_comp(Comp(c,d)), then
  // a.split_comp(Comp(b,Comp(c,d))). It returns (a, Comp(b,Comp(c,d))) once the left part is no
  // longer a composition.
  def split_comp(alpha2:PExpr) : (PExpr,PExpr) = {
    if(!compp) return (this,alpha2)
    prog1.split_comp(Comp(prog2,alpha2))
  }
 //subst-or-no-subst on pexprs
 def subst_or_no_subst_pexpr(varlist:List[Xov],termlist:List[Expr],trp:Boolean,substeqp:Boolean) : Option[PExpr] =
 	// The cast is needed because subst_pexpr_reduce is declared on SubstReplPExpr. The three
 	// thunks go to orl in this order, and only the last produces None.
 	orl(()=>Some(this.asInstanceOf[SubstReplPExpr[PExpr]].subst_pexpr_reduce(varlist,termlist,trp,substeqp)),
     ()=>throw Typeerror(List("Internal error: failure in subst_or_no_subst")),
     ()=>None)

 def special_subst_hh_pexpr(varlist:List[Xov],termlist:List[Expr],trp:Boolean,substeqp:Boolean) : PExpr = {
   val res = subst_or_no_subst_pexpr(varlist,termlist,trp,substeqp)
   // None means no substitution result, and the expression is kept as it is.
   if(res.isEmpty) this else res.get
 }

  // Each equation that select_var_term_easy turns into a pair (x, tau) replaces x by tau in the
  // running result, and other equations are skipped. The result is returned only if it differs
  // from this and has no more leading assignments. For example, if 2 leading assignments grow to
  // 3, the method gives null, so callers must check for null.
  def insert_eq_var_pfma(eqlist:List[Expr]) : PExpr = {
    val phi0 =  eqlist.foldLeft[PExpr](this) ((phi1:PExpr,equ:Expr) => {
      val x_tau_res = equ.select_var_term_easy(None)
      x_tau_res match {
        case None => phi1
        case Some((x,tau)) => phi1.special_subst_hh_pexpr(List(x),List(tau),false,true)
      }
    })
    if(!(this==phi0) && Exprfuns.count_leading_asgs(phi0)<=Exprfuns.count_leading_asgs(this)) return phi0
    null
  }
}

trait SimplifyAuxStructseq {this:Structseq =>
  /**
   * The sequent counts as an axiom if ax_reflex_suc accepts the succedent equations, or if one of
   * the four per-class checks succeeds, or if a negated antecedent equation's body is found among
   * the antecedent equations by member_mod_ac_expr. In each class the shorter list is passed
   * first.
   */
  def axiom_test_strseq =
    simplifyaux.ax_reflex_suc(suceqs) ||
    (if(anteqs.length>suceqs.length) simplifyaux.simplify_axiom_test_h(suceqs,anteqs)
     else simplifyaux.simplify_axiom_test_h(anteqs,suceqs)) ||
    anteqs.exists(phi=>phi.negp && simplifyaux.member_mod_ac_expr(phi.fma,anteqs)) ||
    (if(antpreds.length>sucpreds.length) simplifyaux.simplify_axiom_test_h(sucpreds,antpreds)
     else simplifyaux.simplify_axiom_test_h(antpreds,sucpreds)) ||
    (if(antothers.length>sucothers.length) simplifyaux.simplify_axiom_test_h(sucothers,antothers)
     else simplifyaux.simplify_axiom_test_h(antothers,sucothers)) ||
    (if(antdls.length>sucdls.length) simplifyaux.simplify_axiom_test_h(sucdls,antdls)
     else simplifyaux.simplify_axiom_test_h(antdls,sucdls))

  def pushAnteq(anteqfma:Expr) = setAnteqs(anteqfma::anteqs)
  /**
   * The rotated form is checked too, so adding b = a when a = b is already present returns this
   * unchanged.
   */
  def adjoinAnteq(anteqfma:Expr) =
    if(anteqs.contains(anteqfma)) this
    else if(anteqs.contains(anteqfma.rotatedEq)) this
    else setAnteqs(anteqfma::anteqs)
  def dadjoinAnteq(anteqfma:Expr) =
    if(!anteqs.contains(anteqfma) && !anteqs.contains(anteqfma.rotatedEq)) dset_anteqs(anteqfma::anteqs)
  /**
   * Removes every copy that is equal to the argument, but not its rotated form.
   */
  def delAnteq(anteqfma:Expr) =
    setAnteqs(anteqs.filterNot(_==anteqfma))
  def pushAntpred(antpredfma:Expr) =
    setAntpreds(antpredfma::antpreds)
  def adjoinAntpred(antpredfma:Expr) =
    if(antpreds.contains(antpredfma)) this
    else setAntpreds(antpredfma::antpreds)
  def dadjoinAntpred(antpredfma:Expr) =
    if(!antpreds.contains(antpredfma))
      dset_antpreds(antpredfma::antpreds)
  def del_antpred(antpredfma:Expr) =
    setAntpreds(antpreds.filterNot(_==antpredfma))
  def set_antother(antotherfma:Expr) =
    setAntothers(antotherfma::antothers)
  def set_antother_plus(antotherfma:Expr) =
    if(antothers.contains(antotherfma)) this
    else setAntothers(antotherfma::antothers)
  def dset_antother_plus(antotherfma:Expr) =
    if(!antothers.contains(antotherfma)) dset_antothers(antotherfma::antothers)
  def set_antdl(antdlfma:Expr) =
    setAntdls(antdlfma::antdls)
  def set_antdl_plus(antdlfma:Expr) =
    if(antdls.contains(antdlfma)) this
    else setAntdls(antdlfma::antdls)
  def dset_antdl_plus(antdlfma:Expr) =
    if(!antdls.contains(antdlfma)) dset_antdls(antdlfma::antdls)
  def set_suceq(suceqfma:Expr) =
    setSuceqs(suceqfma::suceqs)
  /**
   * The swapped equation is built with FormulaPattern.Eq(term2, term1) and not with rotatedEq, so
   * suceqfma must have term1 and term2.
   */
  def set_suceq_plus(suceqfma:Expr) = {
    val suc_eqs = suceqs
    val ter1 = suceqfma.term1
    val ter2 = suceqfma.term2
    if(suc_eqs.contains(suceqfma)) this
    else if(suc_eqs.contains(FormulaPattern.Eq(ter2,ter1))) this
    else setSuceqs(suceqfma::suc_eqs)
  }
  def dset_suceq_plus(suceqfma:Expr) =
  {
    val suc_eqs = suceqs
    val ter1 = suceqfma.term1
    val ter2 = suceqfma.term2
    if(!suc_eqs.contains(suceqfma) && !suc_eqs.contains(FormulaPattern.Eq(ter2,ter1))) dset_suceqs(suceqfma::suc_eqs)
  }
  def del_suceq(suceqfma:Expr) =
    setSuceqs(suceqs.filterNot(_==suceqfma))
  def set_sucpred(sucpredfma:Expr) =
    setSucpreds(sucpredfma::sucpreds)
  def set_sucpred_plus(sucpredfma:Expr) =
    if(sucpreds.contains(sucpredfma)) this
    else setSucpreds(sucpredfma::sucpreds)
  def dset_sucpred_plus(sucpredfma:Expr) =
    if(!sucpreds.contains(sucpredfma)) dset_sucpreds(sucpredfma::sucpreds)
  def del_sucpred(sucpredfma:Expr) =
    setSucpreds(sucpreds.filterNot(_==sucpredfma))
  def set_sucother(sucotherfma:Expr) =
    setSucothers(sucotherfma::sucothers)
  def set_sucother_plus(sucotherfma:Expr) =
    if(sucothers.contains(sucotherfma)) this
    else setSucothers(sucotherfma::sucothers)
  def dset_sucother_plus(sucotherfma:Expr) =
    if(!sucothers.contains(sucotherfma)) dset_sucothers(sucotherfma::sucothers)
  def set_sucdl(sucdlfma:Expr) =
    setSucdls(sucdlfma::sucdls)
  def set_sucdl_plus(sucdlfma:Expr) =
    if(sucdls.contains(sucdlfma)) this
    else setSucdls(sucdlfma::sucdls)
  def dset_sucdl_plus(sucdlfma:Expr) =
    if(!sucdls.contains(sucdlfma)) dset_sucdls(sucdlfma::sucdls)

  /**
   * Each of the eight lists is compared with its counterpart through set_equal, so order inside a
   * list does not matter to the result.
   */
  def strseq_equal(strseq2:Structseq) =
    set_equal(anteqs,strseq2.anteqs) && set_equal(antpreds,strseq2.antpreds) &&
    set_equal(antothers,strseq2.antothers) && set_equal(antdls,strseq2.antdls) &&
    set_equal(suceqs,strseq2.suceqs) && set_equal(sucpreds,strseq2.sucpreds) &&
    set_equal(sucothers,strseq2.sucothers) && set_equal(sucdls,strseq2.sucdls)
  /**
   * Picks the list by the kind of formula. Equations match in either orientation, predicates are
   * looked up only among predicates, and anything else may sit among the others or the dl
   * formulas.
   */
  def member_suc_pl(sucfma:Expr) =
    if (sucfma.equp) suceqs.contains(sucfma) || suceqs.contains(sucfma.rotatedEq)
    else if(sucfma.predp) sucpreds.contains(sucfma)
    else sucothers.contains(sucfma) || sucdls.contains(sucfma)
  def member_ant_pl(antfma:Expr) =
    if (antfma.equp) anteqs.contains(antfma) || anteqs.contains(antfma.rotatedEq)
    else if(antfma.predp) antpreds.contains(antfma)
    else antothers.contains(antfma) || antdls.contains(antfma)
  /**
   * Concatenates list by list, with this sequent's formulas ahead of done_strseq's.
   */
  def get_sidefmas(done_strseq:Structseq) =
    new Structseq(anteqs:::done_strseq.anteqs,
    antpreds:::done_strseq.antpreds,
    antothers:::done_strseq.antothers,
    antdls:::done_strseq.antdls,
    suceqs:::done_strseq.suceqs,
    sucpreds:::done_strseq.sucpreds,
    sucothers:::done_strseq.sucothers,
    sucdls:::done_strseq.sucdls)
  /**
   * Searches the antecedent equations for one side equal to tau with a variable on the other side.
   * For example, with anteqs [y = f(z)], find_x1(f(z)) gives Some(y).
   */
  def find_x1(tau:Expr) : Option[Xov] =
    tryo((othereq:Expr) => {
      if(tau==othereq.term2 && othereq.term1.xovp) Some(othereq.term1.asInstanceOf[Xov])
      else if(tau==othereq.term1 && othereq.term2.xovp) Some(othereq.term2.asInstanceOf[Xov])
      else None
    },anteqs)
  /**
   * Equations are merged with insert_eqli and predicates and others with detunion. The dl lists
   * are simply concatenated, so duplicate dl formulas stay.
   */
  def strseq_union(other:Structseq) =
    new Structseq(simplifyaux.insert_eqli(anteqs,other.anteqs),
    detunion(antpreds,other.antpreds),
    detunion(antothers,other.antothers),
    antdls:::other.antdls,
    simplifyaux.insert_eqli(suceqs,other.suceqs),
    detunion(sucpreds,other.sucpreds),
    detunion(sucothers,other.sucothers),
    sucdls:::other.sucdls)
  def strseq_difference(other:Structseq) =
    new Structseq(simplifyaux.eqli_difference(anteqs,other.anteqs),
    detdifference(antpreds,other.antpreds),
    detdifference(antothers,other.antothers),
    detdifference(antdls,other.antdls),
    simplifyaux.eqli_difference(suceqs,other.suceqs),
    detdifference(sucpreds,other.sucpreds),
    detdifference(sucothers,other.sucothers),
    detdifference(sucdls,other.sucdls))
  /**
   * Only the succedent equations are accepted in rotated form. The antecedent equations go through
   * plain subsetp.
   */
  def strseq_subsetp(other:Structseq) =
    subsetp(anteqs,other.anteqs) && subsetp(antpreds,other.antpreds) &&
    subsetp(antothers,other.antothers) && subsetp(antdls,other.antdls) &&
    suceqs.forall(x=>other.suceqs.contains(x) || other.suceqs.contains(FormulaPattern.Eq(x.term2,x.term1))) &&
    subsetp(sucpreds,other.sucpreds) &&
    subsetp(sucothers,other.sucothers) && subsetp(sucdls,other.sucdls)
  def strseq_append(other:Structseq) =
    new Structseq(anteqs:::other.anteqs,antpreds:::other.antpreds,antothers:::other.antothers,antdls:::other.antdls,
    suceqs:::other.suceqs,sucpreds:::other.sucpreds,sucothers:::other.sucothers,sucdls:::other.sucdls)
  // with indhypp the last antecedent dl formula of done_strseq is dropped
  def strseq_apprevapp(done_strseq:Structseq,new_strseq:Structseq,indhypp:Boolean) =
    // Each list becomes this list, then new_strseq's list reversed, then done_strseq's list. For
    // example, anteqs [a], new [b,c] and done [d] give [a,c,b,d].
    new Structseq(anteqs:::new_strseq.anteqs.reverse:::done_strseq.anteqs,
    antpreds:::new_strseq.antpreds.reverse:::done_strseq.antpreds,
    antothers:::new_strseq.antothers.reverse:::done_strseq.antothers,
    antdls:::new_strseq.antdls.reverse:::(if(indhypp) done_strseq.antdls.init else done_strseq.antdls),
    suceqs:::new_strseq.suceqs.reverse:::done_strseq.suceqs,
    sucpreds:::new_strseq.sucpreds.reverse:::done_strseq.sucpreds,
    sucothers:::new_strseq.sucothers.reverse:::done_strseq.sucothers,
    sucdls:::new_strseq.sucdls.reverse:::done_strseq.sucdls)
}

trait SimplifyAuxStructseqWithFmainfos {this:StructseqWithFmainfos =>
  /**
   * Same test as axiom_test_strseq, run on the formula projections. The length comparisons use the
   * pair lists, whose lengths are the same as the projections'.
   */
  def axiomtestStructseqWithFmainfos =
    simplifyaux.ax_reflex_suc(suceqfmas) ||
    (if(anteqs.length>suceqs.length) simplifyaux.simplify_axiom_test_h(suceqfmas,anteqfmas)
     else simplifyaux.simplify_axiom_test_h(anteqfmas,suceqfmas)) ||
    anteqfmas.exists(phi=>phi.negp && simplifyaux.member_mod_ac_expr(phi.fma,anteqfmas)) ||
    (if(antpreds.length>sucpreds.length) simplifyaux.simplify_axiom_test_h(sucpredfmas,antpredfmas)
     else simplifyaux.simplify_axiom_test_h(antpredfmas,sucpredfmas)) ||
    (if(antothers.length>sucothers.length) simplifyaux.simplify_axiom_test_h(sucotherfmas,antotherfmas)
     else simplifyaux.simplify_axiom_test_h(antotherfmas,sucotherfmas)) ||
    (if(antdls.length>sucdls.length) simplifyaux.simplify_axiom_test_h(sucdlfmas,antdlfmas)
     else simplifyaux.simplify_axiom_test_h(antdlfmas,sucdlfmas))

  def pushAnteq(anteqfma: (Expr,Fmainfo0)) =
    setAnteqs(anteqfma::anteqs)
  /**
   * Duplicates are found by formula only, so a pair whose formula is already present with a
   * different Fmainfo0 is not added.
   */
  def adjoinAnteq(anteqfma: (Expr,Fmainfo0)) =
    if(anteqfmas.contains(anteqfma._1)) this
    else if(anteqfmas.contains(anteqfma._1.rotatedEq)) this
    else setAnteqs(anteqfma::anteqs)
  def dadjoinAnteq(anteqfma: (Expr,Fmainfo0)) =
    if(!anteqfmas.contains(anteqfma._1) && !anteqfmas.contains(anteqfma._1.rotatedEq))
      dset_anteqs(anteqfma::anteqs)
  /**
   * Removal compares whole pairs, so an entry with the same formula but other info is kept.
   */
  def delAnteq(anteqfma:(Expr,Fmainfo0)) =
    setAnteqs(anteqs.filterNot(_==anteqfma))
  def pushAntpred(antpredfma: (Expr,Fmainfo0)) =
    setAntpreds(antpredfma::antpreds)
  def adjoinAntpred(antpredfma: (Expr,Fmainfo0)) =
    if(antpredfmas.contains(antpredfma._1)) this else setAntpreds(antpredfma::antpreds)
  def dadjoinAntpred(antpredfma: (Expr,Fmainfo0)) =
    if(!antpredfmas.contains(antpredfma._1)) dset_antpreds(antpredfma::antpreds)
  def delAntpred(antpredfma:(Expr,Fmainfo0)) =
    setAntpreds(antpreds.filterNot(_==antpredfma))
  def pushAntother(antotherfma: (Expr,Fmainfo0)) =
    setAntothers(antotherfma::antothers)
  def adjoinAntother(antotherfma: (Expr,Fmainfo0)) =
    if(antotherfmas.contains(antotherfma._1)) this else setAntothers(antotherfma::antothers)
  def dadjoinAntother(antotherfma: (Expr,Fmainfo0)) =
    if(!antotherfmas.contains(antotherfma._1)) dset_antothers(antotherfma::antothers)
  def pushAntdl(antdlfma: (Expr,Fmainfo0)) =
    setAntdls(antdlfma::antdls)
  def pushSuceq(suceqfma: (Expr,Fmainfo0)) =
    setSuceqs(suceqfma::suceqs)
  def adjoinSuceq(suceqfma: (Expr,Fmainfo0)) = {
    val suc_eqs = suceqfmas
    if(!suc_eqs.contains(suceqfma._1) && !suc_eqs.contains(suceqfma._1.rotatedEq)) setSuceqs(suceqfma::suceqs)
    else this
  }
  def dadjoinSuceq(suceqfma: (Expr,Fmainfo0)) = {
    val suc_eqs = suceqfmas
    if(!suc_eqs.contains(suceqfma._1) && !suc_eqs.contains(suceqfma._1.rotatedEq)) dset_suceqs(suceqfma::suceqs)
  }
  def delSuceq(suceqfma:(Expr,Fmainfo0)) =
    setSuceqs(suceqs.filterNot(_==suceqfma))
  def pushSucpred(sucpredfma: (Expr,Fmainfo0)) =
    setSucpreds(sucpredfma::sucpreds)
  def adjoinSucpred(sucpredfma: (Expr,Fmainfo0)) =
    if(sucpredfmas.contains(sucpredfma._1)) this else setSucpreds(sucpredfma::sucpreds)
  def dadjoinSucpred(sucpredfma: (Expr,Fmainfo0)) =
    if(!sucpredfmas.contains(sucpredfma._1)) dset_sucpreds(sucpredfma::sucpreds)
  def delSucpred(sucpredfma:(Expr,Fmainfo0)) =
    setSucpreds(sucpreds.filterNot(_==sucpredfma))
  def pushSucother(sucotherfma: (Expr,Fmainfo0)) =
    setSucothers(sucotherfma::sucothers)
  def adjoinSucother(sucotherfma: (Expr,Fmainfo0)) =
    if(sucotherfmas.contains(sucotherfma._1)) this else setSucothers(sucotherfma::sucothers)
  def dadjoinSucother(sucotherfma: (Expr,Fmainfo0)) =
    if(!sucotherfmas.contains(sucotherfma._1)) dset_sucothers(sucotherfma::sucothers)

  def pushSucdl(sucdlfma: (Expr,Fmainfo0)) =
    setSucdls(sucdlfma::sucdls)
  /**
   * Appends at the end with :+ instead of prepending, so the newest dl formula is last. The
   * duplicate check compares formulas only.
   */
  def adjoinAntdlatEnd(antdlfma: (Expr,Fmainfo0)) =
    if(antdls.exists(_._1==antdlfma._1)) this else
      setAntdls(antdls:+antdlfma)
  def dadjoinAntdlatEnd(antdlfma: (Expr,Fmainfo0)) =
    if(!antdls.exists(_._1==antdlfma._1)) dset_antdls(antdls:+antdlfma)
  def adjoinSucdlAtEnd(sucdlfma: (Expr,Fmainfo0)) =
    if(sucdls.exists(_._1==sucdlfma._1)) this else
      setSucdls(sucdls:+sucdlfma)
  def dadjoinSucdlAtEnd(sucdlfma: (Expr,Fmainfo0)) =
    if(!sucdls.exists(_._1==sucdlfma._1)) dset_sucdls(sucdls:+sucdlfma)
  /**
   * Compares the formula projections only, so differing Fmainfo0 values do not make sequents
   * unequal.
   */
  def structseqWithFmainfos_equal(strseq2:StructseqWithFmainfos) =
    set_equal(anteqfmas,strseq2.anteqfmas) && set_equal(antpredfmas,strseq2.antpredfmas) &&
    set_equal(antotherfmas,strseq2.antotherfmas) && set_equal(antdlfmas,strseq2.antdlfmas) &&
    set_equal(suceqfmas,strseq2.suceqfmas) && set_equal(sucpredfmas,strseq2.sucpredfmas) &&
    set_equal(sucotherfmas,strseq2.sucotherfmas) && set_equal(sucdlfmas,strseq2.sucdlfmas)
  def member_suc_pl(sucfma:Expr) =
    if (sucfma.equp) suceqs.exists(_._1==sucfma) ||suceqs.exists(_._1==sucfma.rotatedEq)
    else if(sucfma.predp) sucpreds.exists(_._1==sucfma)
    else sucothers.exists(_._1==sucfma) || sucdls.exists(_._1==sucfma)
  def member_ant_pl(antfma:Expr) =
    if (antfma.equp) anteqs.exists(_._1==antfma) ||anteqs.exists(_._1==antfma.rotatedEq)
    else if(antfma.predp) antpreds.exists(_._1==antfma)
    else antothers.exists(_._1==antfma) || antdls.exists(_._1==antfma)
  /**
   * Returns a plain Structseq of formulas, so the Fmainfo0 values of both sequents are dropped.
   */
  def get_sidefmas(done_strseq:StructseqWithFmainfos) =
    new Structseq(anteqfmas:::done_strseq.anteqfmas,antpredfmas:::done_strseq.antpredfmas,
    antotherfmas:::done_strseq.antotherfmas,antdlfmas:::done_strseq.antdlfmas,
    suceqfmas:::done_strseq.suceqfmas,sucpredfmas:::done_strseq.sucpredfmas,
    sucotherfmas:::done_strseq.sucotherfmas,sucdlfmas:::done_strseq.sucdlfmas)
  /* smart operators for structseq-with-fmainfos */
  def find_x1(tau:Expr) : Option[Xov] =
    // Same search as the Structseq find_x1, over the formulas of the antecedent equations.
    tryo((othereq:Expr) => {
      if(tau==othereq.term2 && othereq.term1.xovp) Some(othereq.term1.asInstanceOf[Xov])
      else if(tau==othereq.term1 && othereq.term2.xovp) Some(othereq.term2.asInstanceOf[Xov])
      else None
    },anteqfmas)
  /* for Strseqs with fmainfo */
  def detnewdifference(li1:List[(Expr,Fmainfo0)],li2:List[(Expr,Fmainfo0)]) : List[(Expr,Fmainfo0)]  = {
    // An empty li2 removes nothing, so li1 is returned without building a set.
    if(li2.isEmpty) return li1
    // Only the formulas of li2 go into the set. For example, li1 [(p,i1),(q,i2)] and li2 [(p,i3)]
    // give [(q,i2)], whatever the infos are.
    val li2set = (new collection.mutable.HashSet[Expr]()) ++= fsts(li2)
    li1.filterNot(x=>li2set.contains(x._1))
  }
  def detnewunion(li1:List[(Expr,Fmainfo0)],li2:List[(Expr,Fmainfo0)]) : List[(Expr,Fmainfo0)] =
    // Keeps li1 in order and appends the entries of li2 whose formula is not in li1. An empty li1
    // returns li2 unchanged, including any duplicates inside li2.
    if(li1.isEmpty) li2 else li1:::detnewdifference(li2,li1)

  /**
   * Mirrors strseq_union on pairs. The dl lists are again concatenated without a duplicate check.
   */
  def structseqWithFmainfos_union(other:StructseqWithFmainfos) =
    StructseqWithFmainfos(simplifyaux.insert_neweqli(anteqs,other.anteqs),
    detnewunion(antpreds,other.antpreds),
    detnewunion(antothers,other.antothers),
    antdls:::other.antdls,
    simplifyaux.insert_neweqli(suceqs,other.suceqs),
    detnewunion(sucpreds,other.sucpreds),
    detnewunion(sucothers,other.sucothers),
    sucdls:::other.sucdls)
  /**
   * Equations go through eqli_newdifference, and every other list drops the entries whose formula
   * appears in other's list.
   */
  def structseqWithFmainfos_difference(other:StructseqWithFmainfos) =
    StructseqWithFmainfos(simplifyaux.eqli_newdifference(anteqs,other.anteqs),
    detnewdifference(antpreds,other.antpreds),
    detnewdifference(antothers,other.antothers),
    detnewdifference(antdls,other.antdls),
    simplifyaux.eqli_newdifference(suceqs,other.suceqs),
    detnewdifference(sucpreds,other.sucpreds),
    detnewdifference(sucothers,other.sucothers),
    detnewdifference(sucdls,other.sucdls))
  /**
   * Plain list-by-list concatenation with no duplicate removal, this sequent first.
   */
  def structseqWithFmainfos_append(other:StructseqWithFmainfos) =
    StructseqWithFmainfos(anteqs:::other.anteqs,antpreds:::other.antpreds,antothers:::other.antothers,antdls:::other.antdls,
    suceqs:::other.suceqs,sucpreds:::other.sucpreds,sucothers:::other.sucothers,sucdls:::other.sucdls)
  // with indhypp the last antecedent dl formula of done_strseq is dropped
  def structseqWithFmaInfos_revappend(done_strseq:StructseqWithFmainfos,new_strseq:StructseqWithFmainfos,indhypp:Boolean) =
    // Same layout as strseq_apprevapp but keeps the pairs. For example, antdls [x], new [y,z],
    // done [u,v] with indhypp gives [x,z,y,u].
    StructseqWithFmainfos(anteqs:::new_strseq.anteqs.reverse:::done_strseq.anteqs,
    antpreds:::new_strseq.antpreds.reverse:::done_strseq.antpreds,
    antothers:::new_strseq.antothers.reverse:::done_strseq.antothers,
    antdls:::new_strseq.antdls.reverse:::(if(indhypp) done_strseq.antdls.init else done_strseq.antdls),
    suceqs:::new_strseq.suceqs.reverse:::done_strseq.suceqs,
    sucpreds:::new_strseq.sucpreds.reverse:::done_strseq.sucpreds,
    sucothers:::new_strseq.sucothers.reverse:::done_strseq.sucothers,
    sucdls:::new_strseq.sucdls.reverse:::done_strseq.sucdls)
}
