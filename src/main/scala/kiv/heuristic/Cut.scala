package kiv.heuristic

import kiv.proof.Seq
import kiv.lemmabase._
import kiv.rule._
import kiv.expr.Type

trait CutSeq {
  this : Seq =>

  /**
   * Returns whether the sequent has an empty antecedent and a single implication or equivalence
   * in the succedent, whose left side is no weak subterm of its right side.
   * 
   * This is then a sequent that can be used to generate a cutrule.
   */
  def is_axiom_cut_seq: Boolean = {
    // Only an empty antecedent with exactly one succedent formula qualifies. The cast requires
    // this sequent to also be a SimpElimFwCutSeq.
    if (ant.isEmpty && suc.length == 1) {
      val phi = suc.head
      (phi.impp || phi.equivp) && !phi.fma1.weak_subtermp(phi.fma2) &&
      this.asInstanceOf[SimpElimFwCutSeq].good_as_cut_rule
    } else false
  }

}

trait CutLemmainfo {
   this : Lemmainfo0 => 

   def gen_cutrule_lemmainfo = 
    /* for an implication 'A & ... -> B' the first conjunct of the
       hypothesis (without negation) is the formula to cut; the condition
       is the left side of B if B is an equation or equivalence, else B.
       Otherwise the condition is the left side of the lemma and the
       formula to cut is the first disjunct or conjunct of the right side.
     */
    {
    val phi = (thelemma.suc.head) 
    if (phi.impp) {
    val fmatocut0 = (phi.fma1.split_conjunction.head)
    // A leading negation is stripped, so lemmas about A and about not A cut the same formula.
    val fmatocut = if (fmatocut0.negp) fmatocut0.fma else fmatocut0
    if (phi.fma2.eqp)
      new Cutrule(phi.fma2.termlist(0), fmatocut, false)
    else {
      val phi2 = phi.fma2
      // For an equivalence the condition is its left side, as with equations.
      val sphi2 = if(phi2.app && phi2.fct == kiv.signature.GlobalSig.equiv_op) phi2.fma1 else phi2
      new Cutrule(sphi2, fmatocut, false)
    }
    }
  else {
      val fmatocut0 = if (phi.fma2.disp) phi.fma2.split_disjunction.head
                      else phi.fma2.split_conjunction.head 
    val fmatocut = if (fmatocut0.negp) fmatocut0.fma else fmatocut0
    new Cutrule(phi.fma1, fmatocut, false) 
    
  }
}
 
}

trait CutLemmainfoList {
   this : LemmainfoList => 

  /**
   * Each lemma's rule goes to the front of its type's list, so later lemmas come first.
   */
  def gen_cutrules_lemmainfos = lemmainfolist.foldLeft[List[(Type,List[Cutrule])]](List())((res, x) => CutFct.insert_cutrule(res, x.gen_cutrule_lemmainfo))
}
