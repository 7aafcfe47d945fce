/*
 * Pattern proof trees whose leaves are pattern sequents, each counting as one premise. The three
 * inner variants (plain, with a validation function, with a validation tree) cache the sum of
 * their subtrees' premise counts. Premises are numbered left to right across all leaves. prem
 * finds a leaf by subtracting each subtree's count until the number falls inside one. infer
 * matches chosen premises against given trees' conclusions, instantiates the whole tree with that
 * match and combines the trees into it.
 */
package kiv.mvmatch

import kiv.gui.{PTTree, PaintTree}
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.{Comment, Seq, SeqOrPatSeq, Tree}
import kiv.signature.{CurrentsigPatSeq, GlobalSig}
import kiv.util.{KivType, Primitive, Typeerror}
import Mv._

import scala.annotation.tailrec

object PatTree {
   @tailrec
   def prem_pattreelist(treelist: List[PatTree], no: Int): PatSeq = {
        val carno = treelist.head.premno
        if (no <= carno) treelist.head.prem_pattree(no)
          else prem_pattreelist(treelist.tail, no-carno)
   }
   def mkpatvtree(concl: PatSeq, subtr: List[PatTree], comment: Comment): PatTree =
       PatVtree(concl,subtr,comment,subtr.map(x => x.premno).sum)
   def mkpatbtree(concl: PatSeq, subtr: List[PatTree], valbtree: (Seq,List[Seq]) => Boolean, comment: Comment): PatTree =
        PatBtree(concl,subtr,valbtree,comment,subtr.map(x => x.premno).sum)
   def mkpatttree(cncl: PatSeq, subtr: List[PatTree], valttree: PatTree, comment: Comment): PatTree =
        // The validation tree must have the same conclusion, and each of its premises must be some
        // subtree's conclusion; otherwise a Typeerror is thrown.
        if (cncl == valttree.concl &&
            { val conclsubtr = subtr.map(x => x.concl);
              valttree.prems.forall(prem => conclsubtr.contains(prem))
             }) PatTtree(cncl,subtr,valttree,comment,subtr.map(x => x.premno).sum)
        else throw Typeerror(List("validation tree does not fit in mkttree."))
}

sealed abstract class PatTree extends KivType with PTTree with ApplyPatMatchPatTree with CompApplyPatMatchPatTree {
   /**
    * These accessors are overridden only by the variants that carry the field; the rest throw a
    * Typeerror naming the runtime class.
    */
   def patant : PatFl = throw Typeerror(List(simpleClassName + ".patant undefined"))
   def patsuc : PatFl = throw Typeerror(List(simpleClassName + ".patsuc undefined"))
   def patvalttree : PatTree = throw Typeerror(List(simpleClassName + ".patvalttree undefined"))
   def patvalbtree : (Seq,List[Seq]) => Boolean = throw Typeerror(List(simpleClassName + ".patvalbtree undefined"))
   def seqp = false
   def subtr : List[PatTree] = throw Typeerror(List(simpleClassName + ".subtr undefined"))
   def comment : Comment = throw Typeerror(List(simpleClassName + ".comment undefined"))
   /**
    * Returns null for every variant except PatTtree.
    */
   def valtree : PatTree = this match {
     case PatTtree(_,_,valtree,_,_) => valtree
     case _ => null
   }
   override def concl : PatSeq
   override def prep(container : Any, pos: Int, pe : Prepenv) : Prepobj = {
     // Painting is a side effect; the returned printer object is only a fixed label.
     PaintTree.pptree_no_options(this,0," A Tree ",Nil,false,false,0,false,true,false)
     pe.prep_rawstring("**A TREE **", pos)
   }
   def prem_pattree(no: Int) : PatSeq = this match {
      case patseq : PatSeq => patseq
      case _ => PatTree.prem_pattreelist(subtr,no)
   }
  def prem(no: Int): PatSeq =
    // Valid numbers run from 1 to premno.
    if (0 < no && premno >= no) prem_pattree(no)
    else throw Typeerror(List("prem: too few premises"))
  /**
   * Collects the leaf sequents in the same left-to-right order that prem numbers them.
   */
  def prems: List[PatSeq] = if (seqp) List(this.asInstanceOf[PatSeq]) else Primitive.FlatMap((x: PatTree) => x.prems, subtr)
  def infer(nos: List[Int], trees: List[Tree]): Tree =
    // Each number must address an existing premise, and there must be exactly one tree per number.
    if (nos.length != trees.length || !nos.forall(no => 0 < no && premno >= no))
      throw Typeerror(List("infer: not enough premises"))
    else {
      val prems_of_nos = nos.map(no => prem(no))
      val trconcls = trees.map(x => x.concl)
      // One matcher, starting empty, is threaded through all premise–conclusion pairs, so all
      // bindings must agree.
      val subst = PatMatching.patmatch_list(prems_of_nos,trconcls,newMVMatch(),
                                            (patseq: PatSeq, seq: Seq, matcher: MVMatch) => patseq.patmatch(seq, matcher))
      val instrule = apply_patmatch_tree(subst)
      instrule.dcombine_trees(trees,nos,1)
   }
   def make_macro_plus(com: Comment): PatTree = PatTree.mkpatvtree(concl, prems, com)
   // Always accepted by mkpatttree, since this tree's conclusion and premises are exactly the ones
   // passed.
   def make_macro(com: Comment): PatTree = PatTree.mkpatttree(concl,prems,this,com)
}

object PatSeq {
   val pat_Gammamv_fol_Deltamv = PatSeq(GlobalSig.Gammamv,GlobalSig.Deltamv)
   val pat_Gamma0mv_fol_Delta0mv = PatSeq(GlobalSig.Gamma0mv,GlobalSig.Delta0mv)
}

case class PatSeq(override val patant: PatFl, override val patsuc: PatFl) extends PatTree with SeqOrPatSeq
  with CurrentsigPatSeq with ApplyPatMatchPatSeq with PatMatchingPatSeq with CompApplyPatMatchPatSeq
  with CompPatMatchingPatSeq with Pat[Seq] {
   override def prep(container : Any, pos: Int, pe : Prepenv) = pe.prep_patseq(container,pos,this)
   /**
    * A leaf is its own single premise, which ends the descent in prem_pattree.
    */
   def premno = 1
   override def concl : PatSeq = this
   override def seqp = true
}

case class PatVtree(override val concl: PatSeq, override val subtr: List[PatTree],
                    override val comment: Comment, var premno: Int) extends PatTree

case class PatBtree(override val concl: PatSeq, override val subtr: List[PatTree],
                    override val patvalbtree : (Seq,List[Seq]) => Boolean,
                    override val comment: Comment, var premno: Int) extends PatTree

case class PatTtree(override val concl: PatSeq, override val subtr: List[PatTree],
                    override val patvalttree: PatTree, override val comment: Comment, var premno: Int) extends PatTree
