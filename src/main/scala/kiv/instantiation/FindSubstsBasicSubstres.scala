package kiv.instantiation

import kiv.expr._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.gui.DialogFct

trait FindSubstsBasicSubstres {
  self: Substres =>

  /**
   * A result closes only if it is both complete and perfect.
   */
  def substresclosingp: Boolean = substrescompletep && substresperfectp

  def combine_fma_res(vars: List[Xov], res2: Substres, border: Int): Substres = {
    val (substl1, substl2) = (substreslist, res2.substreslist)
    val newsubstl = FindSubstsBasic.melt_substl(substl1.suvarlist, substl1.sutermlist, substl2.suvarlist, substl2.sutermlist)
    val (notmatched1, notmatched2) = (notmatchedfmas, res2.notmatchedfmas)
    // fail is caught by orl in merge_fma_results, which then keeps its previous list; it fires
    // when the combined value reaches border and the merged substitution binds a different set
    // than vars.
    if (FindInstsBasic.sum_values(notmatched1 ::: notmatched2) >= border && !set_equal_eq[Xov](vars, newsubstl.suvarlist)) fail //no results there with smaller substitution
    // The combination is perfect only if both inputs are, and the last argument is always false
    // here.
    new Substres(notmatched1 ::: notmatched2, newsubstl, substresperfectp && res2.substresperfectp, false)
  }

  def equal_substl(subres2: Substres): Boolean = substreslist equal_substlp subres2.substreslist //ignorieren der progvars OK??
  
  /**
   * Keeps the list ascending by sum_values, and each step decrements resno so the list never
   * exceeds it. With resno 3, old values [2,5,9] and a new 4, the result is [2,4,5]. Ties go after
   * existing entries.
   */
  def insert_fma_result(oldresults: List[Substres], resno: Int): List[Substres] = {
    //Now result has allready the right set of substitutions and is of this kind
    //insert it into oldresults and shorten result to resno elements.
    if (resno == 0)
      Nil
    else if (oldresults.isEmpty)
      List(this) //first possible result, is already shorten.
    else if (FindInstsBasic.sum_values(notmatchedfmas) < FindInstsBasic.sum_values(oldresults.head.notmatchedfmas))
      this :: oldresults.take(resno - 1)
    else
      oldresults.head :: insert_fma_result(oldresults.tail, resno - 1)
  }

  //two substres are combined. only called from merge_results. combined result contains the common substitution. the notmatchedformulas of
  //result are taken from the better of both inputs
  def combine_res(res2: Substres): Substres = {
    val (substl1, substl2) = (substreslist, res2.substreslist)
    val newsubstl = FindSubstsBasic.melt_substl(substl1.suvarlist, substl1.sutermlist, substl2.suvarlist, substl2.sutermlist)
    val (notmatched1, notmatched2) = (notmatchedfmas, res2.notmatchedfmas)
    // If exactly one side is perfect, its unmatched formulas are taken; otherwise the shorter list
    // is taken, and res2's on equal length. The result is perfect if either side is.
    new Substres(if ((substresperfectp && res2.substresperfectp) || (!substresperfectp && !res2.substresperfectp)) 
                   if(notmatched1.length <  notmatched2.length) notmatched1 else notmatched2
                 else if (substresperfectp) notmatched1 else notmatched2, //the (comp+perf) combination is best, don't use else since else-branch contains non-perfect results
              newsubstl,
              substresperfectp || res2.substresperfectp,
              false)
  }

  //resno is the number of results which shall be returned.
  //result is inserted before the first worse result, old results with the same substitution are deleted.
  def insert_result(oldresults: List[Substres], resno: Int): List[Substres] = {
    if (resno == 0)
      Nil
    else {
      // Runs on every recursion step so a long search can be interrupted.
      DialogFct.checkInterrupted()
      if (oldresults.isEmpty)
        List(this) //first possible result, is already shorten.
      else {
        val (sv_new, sv_old) = (FindInstsBasic.sum_values(notmatchedfmas), FindInstsBasic.sum_values(oldresults.head.notmatchedfmas))
        // On equal value, a result binding more variables goes before the head.
        if (sv_new < sv_old || (sv_new == sv_old && oldresults.head.substreslist.suvarlist.length < substreslist.suvarlist.length))
          // Only later entries are filtered; earlier ones were already checked against this on the
          // way down.
          this :: oldresults.filterNot(oldres => oldres equal_substl this).take(resno - 1) //insert here, filter out equal substitutions
        else if (equal_substl(oldresults.head)) oldresults //substitution already contained in result list
        else {
          oldresults.head :: insert_result(oldresults.tail, resno - 1)
        } //this is checked and inserted later.
      }
    }
  }

  //for closing results, taking only the first result is not ok, because we have to instantiate all meta-variables.
  def insert_cl_result(oldresults: List[Substres], resno: Int, vars: List[Xov]): List[Substres] = {
    if (resno == 0) Nil
    else {
      DialogFct.checkInterrupted() //now called very often, hopefully ok.
      // Results that leave some of vars unbound are dropped, and the old list is returned without
      // truncation.
      if (!subsetp_eq(vars, substreslist.suvarlist)) oldresults //not a closing result
      else {
        if (oldresults.isEmpty) List(this) //first possible result, is already shorten.
        else if (FindInstsBasic.sum_values(notmatchedfmas) < FindInstsBasic.sum_values(oldresults.head.notmatchedfmas)) {
          //the new results is better, thus dismiss old results and insert here.
          this :: oldresults.filterNot(oldres => oldres equal_substl this).take(resno - 1)
        }
        else if (notmatchedfmas.isEmpty && substresperfectp) List(this)
        //a perfecr results without notmatchedfmas cannot be improved anymore. all other closing (!) results cannot close the branch.
        else {
          // Below the head, insertion continues through insert_result, so the closing and perfect
          // checks apply only at this level.
          if (equal_substl(oldresults.head)) oldresults //substitution already contained in result list
          else oldresults.head :: insert_result(oldresults.tail, resno - 1)
        }
      }
    }
  }

}
