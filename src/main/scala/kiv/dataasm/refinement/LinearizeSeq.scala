/*
 * Linearizes every formula in a sequent's antecedent and succedent, returning this Seq when both
 * mapped lists are the identical objects.
 */
package kiv.dataasm.refinement
import kiv.util.Primitive.smapcar
import kiv.proof.Seq
import kiv.expr.Expr

trait LinearizeSeq { self: Seq =>
  def linrize:Seq = {
    val (sant,ssuc) =
      (smapcar((fma: Expr) => fma.linrize, ant), smapcar((fma: Expr) => fma.linrize, suc))
    if ((ant eq sant) && (suc eq ssuc)) this else {
      val theseq = Seq(sant, ssuc)
      if (theseq == this) System.err.println("Equal, not eq")
      Seq(sant, ssuc)
    } 
  }
}
