/*
 * Methods mixed into Seq that build a tree node rotating the sequent's formulas and locate the
 * induction hypothesis in the antecedent using a Goalinfo. Antecedent positions here are 1-based,
 * so get_indhyp reads ant at get_indhyppos minus one.
 */
package kiv.proof

import kiv.expr.Expr
import kiv.printer.Prettyprint.lformat
import kiv.rule.Fmapos
import kiv.util.{ListFct, Typeerror}
import TreeConstrs._

/* ------------------------------------------- */
/* additional functions for Seq                */
/* ------------------------------------------- */

trait TreeFctSeq { this: Seq =>

/*
  procedures
  - rotate-fmas-tree           formulas are rotated.
*/

def rotate_fmas_tree(pos_list : List[Fmapos]) : Tree  =  {
  val ant_suc = ListFct.rotate_fmaposlist(pos_list, ant, suc)
  val new_seq = mkseq(ant_suc._1,ant_suc._2)
  // The result has this sequent as its conclusion and the rotated sequent as its single premise,
  // with the positions recorded in the text.
  mkvtree(this, List(new_seq), Text(lformat("rotate-fmas-tree ~A", pos_list)))
}

def has_indhyp_at_pos(goalinfo : Goalinfo, pos : Int) : Boolean = 
  goalinfo.indhypp && (pos  == get_indhyppos(goalinfo))

// all cases except the first only report an internal error and return a fallback position
def get_indhyppos(goalinfo: Goalinfo) : Int = 
  // The normal case: with antmainfmano 3 and three antecedent formulas, the position is 3, so
  // get_indhyp returns ant(2), the last formula.
  if (goalinfo.antmainfmano == ant.length) ant.length
  else if (ant.forall(_.plfmap) && suc.forall(_.plfmap))
    { if (ant.length == goalinfo.antmainfmano + 1)
        {val indhyp = ant.last
         if (indhyp.allp) System.err.println("Internal error in get_indhyppos: else case reached with old sidegoal")
         else System.err.println("Internal error in get_indhyppos: else case reached with illegal old sidegoal (illegal indhyp)")}
      else System.err.println("Internal error in get_indhyppos: else case reached with illegal old sidegoal") 
      ant.length}
  else if (ant.length < goalinfo.antmainfmano + 1) {
     System.err.println("Internal error in get_indhyppos: else case reached with illegal old maingoal (not enough formulas)") 
     ant.length }
  else 
     { val indhyp = ant(goalinfo.antmainfmano)
       if (indhyp.allp || indhyp.pallp && indhyp.fma.allp) 
          System.err.println("Internal error in get_indhyppos: else case reached with old maingoal") 
       else System.err.println("Internal error in get_indhyppos: else case reached with illegal old maingoal") 
       // Points one past the main formula, i.e. the formula right after antmainfmano in 1-based
       // numbering.
       goalinfo.antmainfmano +1}

def get_indhyp(goalinfo: Goalinfo) :Expr = 
  // The indhypp check comes first, so get_indhyppos is never consulted for a goal without an
  // induction hypothesis.
  if(!goalinfo.indhypp) throw Typeerror(List("get_indhyp called without having an induction hypothesis"))
  else ant(get_indhyppos(goalinfo)-1)

}
