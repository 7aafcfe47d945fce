/*
 * Recognizes elimination lemmas of the shape (x1 = t1 ∧ … ∧ xn = tn) ↔ ∃ y. v = t ∧ psis and
 * compiles them into Elimrule values. is_elim_equiv checks that shape on an expression. The
 * lemmainfo methods take such a lemma apart into ts, xs and tvars. The lemmabase methods collect
 * rules from suitable sequent lemmas: local rules carry empty spec names, instantiated ones carry
 * spec and instance names.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.expr.Expr
import kiv.expr.FreeVars.free_exprlist
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.simplifier.{Elimrule}
import kiv.lemmabase.{Speclemmabase, Lemmainfo0, Lemmabase, LemmainfoList}
import kiv.lemmabase.Instlemmabase
import kiv.kivstate.Systeminfo


trait ElimFctExpr{this:Expr =>
  def is_tuplesel = app && fct.opp && fct.rawop.tupselopp
  def is_tupleeq = eqp && term1.app && term1.fct.opp &&
          term1.fct.rawop.tupconstropp && term2.app && term2.fct.opp &&
          term2.fct.rawop.tupconstropp


  //(x = y and phi(x)) <-> (phi (x) [y/x]); where x contains no data variables
  def is_elim_equiv (prevars : List[Xov]) =
    if(equivp) {
     val lsphis = fma1.split_conjunction
     val rs = fma2
     // y is the existentially bound variable list of the right side, empty when there is no
     // existential.
     val y = if (rs.exp) rs.vl else Nil
     val rsphis = (if (rs.exp) rs.fma else rs).split_conjunction
     val veqt = rsphis.head
     val psis = rsphis.tail
     val varspsis = free_exprlist (psis)
     // Each left conjunct must be xi = ti with a variable xi, and the first right conjunct v = t
     // needs a variable v that is not free in the remaining conjuncts.
     if(lsphis.forall(lsphi => lsphi.equp && lsphi.term1.xovp) && veqt.equp &&
       veqt.term1.xovp && (!(contains_eq(varspsis, veqt.term1.asInstanceOf[Xov])))) {
      val varst = veqt.term2.vars
           val xs = el2xl(for(x <- lsphis) yield x.term1)
           val varsts = for (lsphi <- lsphis) yield lsphi.term2.vars
           val varspsist = detunion_eq(varst,varspsis)
           val yxs = detunion_eq(y,xs)
           // v must not occur in t, and v, y and the xs must be pairwise distinct. No xi may occur
           // in any ti. Each ti's variables are checked with subsetp_eq against prevars and
           // against y, xs and the variables of t and psis.
           if ((!varst.contains(veqt.term1.asInstanceOf[Xov])) && get_duplicates_eq(veqt.term1.asInstanceOf[Xov]::(y:::xs)).isEmpty &&
             disjoint_eq(xs,varsts.foldLeft(List[Xov]())(detunion_eq)) &&
             varsts.forall(varsti =>
               (subsetp_eq(prevars,varsti) &&
                 subsetp_eq(varspsist,varsti:::yxs))))
             true
           else false} else false} else false

}

trait ElimFctLemmainfo {this : Lemmainfo0 =>
  //(x = y and phi(x)) <-> (phi (x) [y/x]); where x contains no data variables
  def mvtise_local_elim_lemma : Elimrule = {
   val theelim = thelemma
   val phi = theelim.suc.head; 
   // For a lemma of the form A → equivalence only the equivalence is taken apart; A is not read
   // here.
   val theequiv = if(phi.impp) phi.fma2 else phi;
   val lhsofequiv = theequiv.fma1;
   val xeqt_li = lhsofequiv.split_conjunction;
   val rhsequiv = theequiv.fma2;
   val v = (if(rhsequiv.exp) rhsequiv.fma else rhsequiv).split_conjunction.head.term1.asInstanceOf[Xov];
   val xs = el2xl(for (x <- xeqt_li) yield x.term1);
   val ts = for (x <- xeqt_li) yield x.term2;
   // tvars starts with v and adds the left side's remaining variables other than the xs.
   val tvars = v::detdifference_eq(lhsofequiv.vars,v::xs);
   // Local rules hold the lemmainfo with its trees removed by remove_trees_h and have empty spec
   // and instance names.
   Elimrule(LemmainfoList.toLemmainfoList(List(this)).remove_trees_h(true).head,ts,tvars,xs,"","");
   }
  def mvtise_elim_lemma (specna : String, instna : String) : Elimrule = {
    val theelim = thelemma
    val phi = theelim.suc.head;
    val theequiv = if(phi.impp) phi.fma2 else phi;
    val lhsofequiv = theequiv.fma1;
    val xeqt_li = lhsofequiv.split_conjunction;
    val rhsequiv = theequiv.fma2;
    val v = (if(rhsequiv.exp) rhsequiv.fma else rhsequiv).split_conjunction.head.term1.asInstanceOf[Xov];
    val xs = el2xl(for (x <- xeqt_li) yield x.term1);
    val ts = for (x <- xeqt_li) yield x.term2;
    val tvars = v::detdifference_eq(lhsofequiv.vars,v::xs);
    Elimrule(this,ts,tvars,xs,specna,instna)
  }
}

trait ElimFctLemmabase{this : Lemmabase =>
  /**
   * Lemmas that fail good_as_elim_rule reach fail, which mapremove leaves out of the result.
   */
  def gen_elimrules_base (specna : String, specinst : String) : List[Elimrule] = mapremove((linfo:Lemmainfo0) => if (linfo.thelemma.good_as_elim_rule)
    linfo.mvtise_elim_lemma(specna, specinst) else fail,theseqlemmas)

  def gen_localelimrules_base : List[Elimrule] = mapremove((linfo:Lemmainfo0) => if (linfo.thelemma.good_as_elim_rule) linfo.mvtise_local_elim_lemma else fail,theseqlemmas)

  def gen_elimrules (specbases : List[Speclemmabase], firstiscurspecp : Boolean) : List[Elimrule] =
    (if(firstiscurspecp) gen_localelimrules_base else List[Elimrule]()) ::: FlatMap((specba : Speclemmabase) =>
      specba.gen_elimrules_specbases,specbases)

  def regen_localdlelimrules (sysinfo: Systeminfo): Systeminfo = {
    val datas = sysinfo.sysdatas
    val newvar = gen_elimrules(List[Speclemmabase](),true) 
    // The fresh local rules go first, and the previous non-local rules are kept behind them in
    // their order.
    val keep = datas.elimrulelist.filterNot(_.localp)
    val n_datas = datas.copy(elimrulelist = newvar:::keep)
    sysinfo.setSysdatas(n_datas)
  }
}

trait ElimFctSpeclemmabase{this : Speclemmabase =>
  def gen_elimrules_specbases : List[Elimrule] =
  //rules  of inststructinfo just reference the underlying lemmabase
    FlatMap((instlb:Instlemmabase) => 
      instlb.instlbbase.gen_elimrules_base(speclbname, instlb.instlbname), speclbbases)
}
