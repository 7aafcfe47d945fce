/*
 * Builds proof tree nodes and sequents; each tree node's premise count is the sum of its subtrees'
 * counts, and mkttree and mkseq throw Typeerror on input that does not fit.
 */
package kiv.proof

import kiv.expr._
import kiv.signature.GlobalSig.bool_type
import kiv.util._
import kiv.printer.Prettyprint._
import scala.language.postfixOps

object TreeConstrs {
  def mkttree (cncl : Seq, subtr : List[Tree], valttree : Tree, comment : Comment) : Tree = {
      // Requires the same conclusion as the validation tree and each of its premises among the
      // subtree conclusions; extra subtrees still pass.
      if(cncl != valttree.concl_2 || !(valttree.prems.forall(prem => (subtr.map(_.concl_2)).contains(prem))))
        throw Typeerror(List("validation tree does not fit in mkttree."))
      else
        new Ttree(cncl, subtr, valttree, comment, (subtr map (_ premno)).sum)
  }
  def mkftree (concl : Seq, subtr : List[Tree], valftree : (Seq, List[Seq]) => Boolean, comment : Comment) : Tree =
        new Vtree(concl, subtr, comment, (subtr map (_ premno)).sum)

  def mkbtree (concl : Seq, subtr : List[Tree], valbtree : (Seq, List[Seq]) => Boolean, comment : Comment) : Tree =
        new Btree(concl, subtr, valbtree, comment, (subtr map (_ premno)).sum)

  def mkvtree(concl : Seq, subtr : List[Tree], comment : Comment) : Tree =
        new Vtree(concl, subtr, comment, (subtr map (_ premno)).sum)

  def mkseq (ant : List[Expr], suc : List[Expr]) = 
    // Types are compared by reference; empty lists pass.
    if (!(ant.forall(_.typ eq bool_type) && suc.forall(_.typ eq bool_type)))
      throw Typeerror (List(lformat ("Not every element is a formula in ~%~A |- ~A", ant, suc),"dynamic type error in mkseq"))
    else
      Seq(ant,suc)
}
