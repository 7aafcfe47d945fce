/*
 * Methods on an instantiation result combine two results by merging their instantiation lists with
 * melt_instl, which fails on conflicting bindings. They also insert a result into a ranked list of
 * at most resno entries, ordered by ascending sum of unmatched formula weights. Insertion checks
 * for user interruption at each step and removes entries with the same instantiation list.
 */
package kiv.instantiation

import kiv.expr.{Xov}
import kiv.instantiation.FindInstsBasic.{sum_values, melt_instl}
import kiv.util.Basicfuns.fail
import kiv.util.Primitive
import kiv.gui.DialogFct

trait FindInstsBasicInstres { this: Instres =>

  def substresclosingp: Boolean = substrescompletep&&substresperfectp

  /**
   * Concatenates both unmatched lists. It throws fail once their weight reaches border while the
   * merged variables differ from vars as a set. The result is perfect only if both inputs are.
   */
  def combine_fma_res (vars:List[Xov], res2:Instres, border:Int) : Instres =
  {val instl1 = instreslist; val instl2 = res2.instreslist
   val newinstl = melt_instl(instl1, instl2)
   val notmatched = notmatchedfmas:::res2.notmatchedfmas
   if (sum_values(notmatched)>=border&&
       !Primitive.set_equal_eq(vars,newinstl.instvarlist)) throw fail
   else Instres(notmatched,newinstl,substresperfectp&&res2.substresperfectp,false)}

  def equal_instl(subres2:Instres) : Boolean =
    instreslist==subres2.instreslist

  /**
   * Goes before the first entry with strictly greater weight, so equal weights stay ahead of it.
   */
  def insert_fma_result (oldresults:List[Instres], resno:Int): List[Instres] =
    if (resno==0) Nil
    else if (oldresults==Nil) List(this)
	 else if (sum_values(this.notmatchedfmas)<sum_values(oldresults.head.notmatchedfmas)) this::oldresults.take(resno-1)
	 else oldresults.head::insert_fma_result(oldresults.tail, resno-1)

  /**
   * If both inputs are perfect or both are not, the shorter unmatched list is kept, with res2's
   * winning ties; otherwise the perfect input's list is kept. The result is perfect if either
   * input is.
   */
  def combine_res (res2:Instres) : Instres =
  {val instl1 = instreslist; val instl2 = res2.instreslist
   val newinstl = melt_instl(instl1, instl2)
   val notmatched1 = notmatchedfmas; val notmatched2 = res2.notmatchedfmas
   Instres(if (substresperfectp&&res2.substresperfectp ||
              !substresperfectp&& !res2.substresperfectp) if (notmatched1.length<notmatched2.length) notmatched1 else notmatched2
           else if (substresperfectp) notmatched1 else notmatched2,
            newinstl,substresperfectp||res2.substresperfectp,false)}

//resno indicates how many results will be stored

  def insert_result(oldresults:List[Instres], resno:Int): List[Instres] = {
    if (resno==0) Nil
    else {
      DialogFct.checkInterrupted();
      oldresults match {
        case Nil => List(this)
        case prevres::restresults => {
          val sv_new=sum_values(this.notmatchedfmas)
	  val sv_old=sum_values(prevres.notmatchedfmas)
	  // Goes first if lighter, or equally heavy with more bindings, and then drops entries with
	  // the same instantiation list; an equal head leaves the list unchanged.
	  if (sv_new<sv_old || (sv_new==sv_old && prevres.instreslist.subst.size<this.instreslist.subst.size)) this::(oldresults.filterNot(oldres => oldres.equal_instl(this)).take(resno-1))
          else if (equal_instl(prevres)) oldresults
	  else prevres::this.insert_result(oldresults.tail, resno-1)
	}
      }
    }
  }

//only insert results which still contain the vars to instantiate

def insert_cl_result(oldresults:List[Instres], resno:Int, vars:List[Xov]): List[Instres] = {
    if (resno==0) Nil
    else {
      DialogFct.checkInterrupted();
      // A result that does not bind all of vars leaves the list unchanged.
      if (!Primitive.subsetp_eq(vars,instreslist.instvarlist)) oldresults else {
        oldresults match {
      	  case Nil => List(this)
	  case prevres::restresults =>
	    if (sum_values(this.notmatchedfmas)<sum_values(prevres.notmatchedfmas)) this::(oldresults.filterNot(oldres => oldres.equal_instl(this)).take(resno-1))
	    else if (notmatchedfmas==Nil&&substresperfectp)  List(this)
            else if (equal_instl(prevres)) oldresults
	    else prevres::this.insert_result(oldresults.tail, resno-1)
	}
      }
    }
  }
}
