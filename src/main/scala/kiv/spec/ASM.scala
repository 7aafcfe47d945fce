package kiv.spec

/*Homes for functions which only concern ASMs, for the sake of modularization.*/
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Dis, Neg}
import kiv.util._
import kiv.util.Basicfuns.orl

object ASM {
  //The assumption is that phi is in negation normal form.
  def neg_fma_asm(phi : Expr) : Expr =
    // Negation is pushed inward by De Morgan and quantifier duality so the result stays in
    // negation normal form; a double negation drops to its body, and any other formula gets a
    // single Neg.
    if (phi.negp) phi.fma
    else if (phi.allp) Ex(phi.vl, neg_fma_asm(phi.fma))
    else if (phi.exp) All(phi.vl, neg_fma_asm(phi.fma))
    else if (phi.conp) Dis(neg_fma_asm(phi.fma1), neg_fma_asm(phi.fma2))
    else if (phi.disp) Con(neg_fma_asm(phi.fma1), neg_fma_asm(phi.fma2))
    else Neg(phi)

  /**
   * Returns (order, Nil) on success, or (Nil, cycle) when the pairs contain a cycle.
   */
  def topsort_asm[A : scala.reflect.ClassTag] (pali : List[(A, A)]) : (List[A], List[A]) = topsort_h(pali, Nil)

  /*find cycle in pali, starting and ending at the head of revpath.*/
  @scala.annotation.tailrec
  def find_cycle[A] (revpath : List[A], pali : List[(A,A)]) : List[A] = {
    // Throws Typeerror if no pair starts at the current head.
    val next = orl (Primitive.find ((pa : (A, A)) => revpath.head == pa._1, pali),
      throw Typeerror("unexpected case in find-cycle" :: "dynamic type error in make-asmspec" ::Nil))
    val pos = revpath.indexOf(next._2)
    // revpath is reversed, so the prefix up to the repeated element is the cycle; the head is
    // appended to close it.
    if (pos == -1) find_cycle(next._2:: revpath, pali)
    else Primitive.subseq(revpath, 0, pos+1) ::: List(revpath.head)
  }

  @scala.annotation.tailrec
  def topsort_h[A: scala.reflect.ClassTag] (pali:List[(A,A)], order:List[A]) : (List[A], List[A]) = {
    if(pali.isEmpty) (order, Nil)
    else { val greaters = Primitive.fsts(pali).distinct
      val nogreaters = pali.filterNot(pa1 => greaters.contains(pa1._2))
      // Every second component also occurs as a first, so there is no sink and a cycle must exist.
      if(nogreaters.isEmpty) {
        //find some bad cycle
        val fstcar = pali.head._1
        val sndcar = pali.head._2
        (Nil, if(fstcar == sndcar) List(fstcar) else find_cycle(List(sndcar, fstcar), pali.tail))
      }
      else { val rest =Primitive.detdifference(pali, nogreaters)
        val nomore = Primitive.fsts(nogreaters).distinct.filterNot(x => rest.exists((pa:(A,A)) => pa._1 == x || pa._2 == x))
        // Sinks go in first and later rounds prepend, so for (a,b),(b,c) the order grows [c], then
        // [a,b,c].
        val neworder = nomore ::: Primitive.snds(nogreaters).distinct ::: order
        topsort_h(rest, neworder)
      }}
  }
}
