package kiv.instantiation

import scala.annotation.tailrec

import kiv.expr._
import kiv.heuristic._
import kiv.proof._
import kiv.util.ListFct
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.rewrite.ACIList
import FindInstsBasic._

object FindSubstsBasic {

  /**
   * Unites two substitutions and fails if a variable gets different terms. Bindings only in vars1
   * come first in their order, then all of vars2. For [x,y]->[a,b] and [y,z]->[b,c] the result is
   * [x,y,z]->[a,b,c].
   */
  def melt_substl(vars1: List[Xov], terms1: List[Expr], vars2: List[Xov], terms2: List[Expr]): Substlist =
    if (vars1.isEmpty) Substlist(vars2, terms2)
    else {
      // The +1 makes 0 mean "not found"; pos - 1 turns it back into an index.
      val pos = indexOf_eq(vars2, vars1.head) + 1
      if (pos != 0) //substitution already there
        if (terms2(pos - 1) != terms1.head) fail //but with a differnet term.
        else melt_substl(vars1.tail, terms1.tail, vars2, terms2)
      else {
        val cdrsubstli = melt_substl(vars1.tail, terms1.tail, vars2, terms2)
        Substlist(vars1.head :: cdrsubstli.suvarlist, terms1.head :: cdrsubstli.sutermlist) //substitution not there, add to list.
      }
    }

  @tailrec
  def which_pos(value: Int, restresults: List[Substres], pos: Int): Int =
	    // Returns pos plus the index of the first result whose value is strictly below value, or
	    // pos plus the list length if there is none.
	    if (restresults.isEmpty) pos
	    else if (sum_values(restresults.head.notmatchedfmas) < value) pos
	    else which_pos(value, restresults.tail, pos + 1)

  //this function will be called with all formulas of a clausel. it sorts the formulas into:
  //all equations (collecting variable equations whose variables might be used as replacements),
  //all predicates, non-modal dl formulas, all dia-formulas (boxes are turned into dias),
  //and the rest. sorting in the other formulas is kept.
  def distinct_fmalists(fmas: List[(Expr, Boolean)]): Fssorted = {
    if (fmas.isEmpty) Fssorted(Nil, Nil, Nil, Nil, Nil, Nil, Nil)
    else {
      // The negation is stripped only to classify; the stored pair keeps the original formula and
      // flag.
      val firstfma = fmas.head; val xfirstfma = firstfma._1; val posfma = if (xfirstfma.negp) xfirstfma.fma else xfirstfma;
      val restfmas = fmas.tail; val distinctrest = distinct_fmalists(restfmas);
      if (if (Substitutions.considerEquivalencesAsEquations) posfma.equp else posfma.eqp) { //for equivalences considered as equations, they should be treated as logical connectives (however not as simp rules still)
        val newfssorted = distinctrest.copy(fseqs = firstfma :: distinctrest.fseqs)
        // Only unnegated equations between two distinct variables whose flag is true are
        // collected. The tail is sorted first, so for a repeated left variable the last occurrence
        // in fmas wins.
        if (firstfma._2 && xfirstfma.eqp && xfirstfma.term1.xovp && xfirstfma.term2.xovp &&
          xfirstfma.term1 != xfirstfma.term2 && !distinctrest.fsvarlist.contains(xfirstfma.term1.asInstanceOf[Xov])) {
          newfssorted.copy(fsrepllist = xfirstfma.term2.asInstanceOf[Xov] :: distinctrest.fsrepllist,
            fsvarlist = xfirstfma.term1.asInstanceOf[Xov] :: distinctrest.fsvarlist)
        } else newfssorted
      } else if (posfma.predp)
        distinctrest.copy(fspreds = firstfma :: distinctrest.fspreds)
      else if (posfma.bxpp)
        distinctrest.copy(fsbxps = firstfma :: distinctrest.fsbxps)
      else if (posfma.diap || posfma.sdiap)
        distinctrest.copy(fsdias = firstfma :: distinctrest.fsdias)
      else if (posfma.boxp) {
        val dia_firstfma = firstfma._1.box_to_dia
        // The converted dia keeps the original flag.
        distinctrest.copy(fsdias = (dia_firstfma, firstfma._2) :: distinctrest.fsdias)
      } else distinctrest.copy(fsrest = firstfma :: distinctrest.fsrest)
    }
  }

  //this function adds a value to each formula of a clause. further it sorts the clause so that
  //formulas with high value are first. after that the clauses are sorted that those with high
  //values are first.
  def make_valued_clauses[A](clauses: List[List[Expr]], heuristictyp: A): List[List[(Expr, Int)]] = {
    // Descending by value, and on equal value the formula with more variables comes first. Clauses
    // are then ordered by their summed value, highest first.
    val sortandval_fma = clauses.map(cls => cls.map(formula => (formula, formula.calc_value)).
      sortWith((fm1, fm2) => (fm1._2 > fm2._2 || (fm1._2 == fm2._2 && //in order to ensure that the first order part is before modalities
        fm1._1.allvars.length > fm2._1.allvars.length))))
    val val_cl = sortandval_fma.map(cls => (cls, sum_values(cls)))
    val sort_val_cl = val_cl.sortWith((cl1, cl2) => cl1._2 > cl2._2)
    fsts[List[(Expr, Int)], Int](sort_val_cl)
  }

  /**
   * Every formula that is not plfmap counts here, not only dias.
   */
  def sum_dias(valuedfmalist: List[(Expr, Int)]) = valuedfmalist.foldLeft(0)((sum, pa) => (if (pa._1.plfmap) 0 else pa._2) + sum)

  def calc_border[A](valuedclauses: List[List[(Expr, Int)]], ignorediasp: Boolean, 
                     heuristictyp: Heutype, seq: Seq, sorted: A, equivsum: Int): Int = {
    val valuedfmalist = mk_union(valuedclauses)
    val totalsum = sum_values(valuedfmalist)
    val maxvalue = maxlist(snds(valuedfmalist))
    val diasum = sum_dias(valuedfmalist) //sum of dia and all formulas, which might be translated into a dia.
    val plsum = totalsum - diasum //sum of all other formulas.
    val anzfmas: Int = seq.ant.length + seq.suc.length
    // Each factor is applied before dividing by 10. With plsum 20, diasum 10, fewer than 8
    // formulas, dias not ignored and equivsum 0: 7*20/10 + 7*10/10 + 1 = 22.
    val border = (if (anzfmas >= 8 && heuristictyp != Heuinteractivetype)
      if (ignorediasp) { if (anzfmas >= 12 && heuristictyp != Heuinteractivetype) 3 else 5 } else 3 
         else 7) * plsum / 10 + 
    (if (ignorediasp) 10 else 
      (if (anzfmas >= 8 && heuristictyp != Heuinteractivetype) 3 else 7)) * diasum / 10 + 
    (1 + equivsum) //equivalences as simp rules produce additional costs. --> set the border higher.
    // The border always exceeds the largest single formula value.
    border.max(1 + maxvalue)
  }

  //takes the union of notmatchedfmas and simultaneously calculates the max of the values
  def notmatched_union[A](notmatched1: List[(A, Int)], notmatched2: List[(A, Int)]): List[(A, Int)] =
    if (notmatched1.isEmpty) notmatched2
    else {
      val notm1 = notmatched1.head
      // remove_equal_once makes each entry of notmatched2 pair with at most one entry of
      // notmatched1.
      orl({
            //found it, take the max of both values.
            val notm2 = find((x: (A, Int)) => notm1._1 == x._1, notmatched2)
            (notm1._1, notm1._2 max notm2._2) :: notmatched_union(notmatched1.tail, remove_equal_once(notm2, notmatched2))
          },
          //not found, only add it.
          notm1 :: notmatched_union(notmatched1.tail, notmatched2))
    }

  @tailrec
  def equal_substl_h[A, B](vli1: List[A], tli1: List[B], vli2: List[A], tli2: List[B]): Boolean =
    if (vli1.isEmpty) vli2.isEmpty
    else {
      val pos = vli2.indexOf(vli1.head) + 1
      // Order-insensitive comparison. Each match removes its pair, pos is one-based as passed, and
      // both sides must end empty.
      if (pos == 0 || tli1.head != tli2(pos - 1)) false //fail early
      else equal_substl_h(vli1.tail, tli1.tail, ListFct.remove_element(pos, vli2), ListFct.remove_element(pos, tli2)) //substitution already there
    }

  /**
   * Starts from an empty list, so only successful combinations appear, capped at 20; failed
   * combinations are skipped by orl.
   */
  def merge_fma_results(vars: List[Xov], newresults: List[Substres], oldresults: List[Substres], border: Int): List[Substres] =
    (List[Substres]() /: newresults)((mergedresults1, newresult) =>
      (mergedresults1 /: oldresults)((mergedresults2, oldresult) =>
        orl(newresult.combine_fma_res(vars, oldresult, border).insert_fma_result(mergedresults2, 20), mergedresults2)))

  /**
   * First inserts each new result on its own into oldresults, then each new-old combination,
   * capped at 10.
   */
  def merge_results[A, B](newresults: List[Substres], oldresults: List[Substres], border: A, heuristictyp: B, vars: List[Xov]): List[Substres] =
    (newresults.foldLeft(newresults.foldLeft(oldresults)((results, newresult) => newresult.insert_cl_result(results, 10, vars)))((mergedresults1, newresult) =>
      (oldresults.foldLeft(mergedresults1)((mergedresults2, oldresult) =>
        orl(newresult.combine_res(oldresult).insert_cl_result(mergedresults2, 10, vars), mergedresults2)))))

  //keeps the bindings of vars; every other binding in allvars|->allterms must bind a variable to itself, otherwise fail.
  def matched_subst(vars: List[Xov], allvars: List[Xov], allterms: List[Expr]): Substlist =
    if (allvars.isEmpty) Substlist(Nil, Nil)
    else {
      val substlrest = matched_subst(vars, allvars.tail, allterms.tail)
      val firstvar = allvars.head
      val firstterm = allterms.head
      if (vars.contains(firstvar)) {
        // A flexible variable may only be bound to an unprimed plfma term. Other variables must be
        // bound to themselves by reference, otherwise fail.
        if (firstvar.flexiblep && !firstterm.unprimedplfmap) fail
        else Substlist(firstvar :: substlrest.suvarlist, firstterm :: substlrest.sutermlist)
      } else {if (firstvar ne firstterm) fail; else substlrest }
    }

  //we have to match linearly in the order of the atoms. starting from the width and terminating at the leaves.
  def match_term(vars: List[Xov], substterm: Expr, cpterm: Expr, acilist: ACIList): Substlist = {
    val (substvs, substts) = cpterm.acmatch_expr_old(substterm, acilist)._1
    matched_subst(vars, substvs, substts)
  }

  def subst_termlist(theterms: List[Expr], vars: List[Xov], terms: List[Expr]): List[Expr] =
    theterms.map(ter => (ter subst (vars, terms, true, false)))
  
  def match_termlist(vars: List[Xov], substterms: List[Expr], terms: List[Expr], acilist: ACIList): Substlist =
    if (substterms.isEmpty) Substlist(Nil, Nil)
    else {
      val (substfirst, substrest ,firstterm, restterms) = (substterms.head, substterms.tail, terms.head, terms.tail)
      val substl = match_term(vars, substfirst, firstterm, acilist)
      // Bindings found for the first term are applied to the remaining patterns and removed from
      // vars, so no variable is bound twice.
      val extsubstl = match_termlist(detdifference_eq(vars,substl.suvarlist), subst_termlist(substrest, substl.suvarlist, substl.sutermlist),
          restterms, acilist)
      Substlist(substl.suvarlist ::: extsubstl.suvarlist, substl.sutermlist ::: extsubstl.sutermlist)
    }

  //returns a pair (Substlist, Closingposs). if Hitted Prog Vars have been instantiated then the last value should be false, otherwise
  //true to indicate the perfectness of the possible match of box formulas
  def match_bxp(vars: List[Xov], substbxp: Expr, cpbxp: Expr, acilist: ACIList): (Substlist, Boolean) = {
    val ((substvs, substts), closing) = cpbxp.weak_acmatch_expr_old(substbxp, acilist)
    (matched_subst(vars, substvs, substts), closing)
  }

}
