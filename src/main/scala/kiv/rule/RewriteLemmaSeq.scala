/*
 * Both methods address a subterm of a sequent with a path. Its first element picks the antecedent
 * (0) or the succedent (1), its second must be 0 and its third indexes the formula. The rest of
 * the path is passed to that formula's own path helper. The lookup method returns the matches with
 * their full paths, and the replace method rebuilds the sequent around the one changed formula.
 */
package kiv.rule

import kiv.proof._
import kiv.proof.TreeConstrs.mkseq
import kiv.expr.Expr
import kiv.rewrite._
import kiv.util.Basicfuns._
import kiv.simplifier._

trait RewriteLemmaSeq{ this : Seq =>
 def find_expr_to_path(path : List[Int]) : (List[(Expr, List[Int])], Boolean) = {
   if(path.length < 3) fail
   val carpath = path.head; val cadrpath = path(1); val caddrpath = path.tail(1); val restpath = path.drop(2).tail
   if(carpath > 1 || cadrpath != 0) fail
   val fmalist = if(carpath==0) ant else suc
   if(fmalist.length < 1 + caddrpath) fail
   val (res, inprog) = fmalist(caddrpath).find_expr_to_path_h(restpath)
   val l = path.length
   (res.map(x_remp => {
      val resl = x_remp._2.length
      // The helper returns the unused tail of each path. For example, path List(0,0,2,1,3) with
      // tail List(3) gives List(0,0,2,1).
      if( 0 == resl) (x_remp._1, path) else (x_remp._1, path.take(l-resl))
   }), inprog)
 }
  
  def replace_expr_at_path(pat_xpr : Expr, new_xpr : Expr, path : List[Int], acilist : ACIList) : (Seq, List[Csimprule], Boolean) = {
    if(path.length < 3) fail
    val carpath = path.head; val cadrpath = path(1); val caddrpath = path.tail(1); val restpath = path.drop(2).tail
    if(carpath > 1 || cadrpath != 0) fail
    val fmalist = if(carpath==0) ant else suc
    if(fmalist.length < 1 + caddrpath) fail
    val new_sub = fmalist(caddrpath).replace_expr_at_path_h(pat_xpr, new_xpr, restpath, acilist)
    // The side that was not addressed is kept unchanged in the new sequent.
    val new_fl = set(1+caddrpath, new_sub._1, fmalist)
    (mkseq(if(carpath==0) new_fl else ant, if(carpath==0) suc else new_fl), new_sub._2, new_sub._3)
  }
  
}
