/*
 * Strips numexpr wrappers from every formula in a sequent's antecedent and succedent, and returns
 * this when both mapped lists are the original objects.
 */
package kiv.expr

import kiv.proof.Seq
import kiv.util.Primitive.smapcar

trait RemnumexprSeq {this: Seq =>
  /* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Seq =
  { val sant = smapcar(({(fma:Expr) => fma.remnumexpr}), ant)
    val ssuc = smapcar(({(fma:Expr) => fma.remnumexpr}), suc)
     if((ant eq sant) && (suc eq ssuc)) this
    else {
      val s = Seq(sant,ssuc)
      // If the rebuilt sequent still equals this structurally, a note is printed to standard error
      // before a fresh sequent is returned.
      if (s == this)
        System.err.println("Equal, not eq")
      Seq(sant,ssuc)
  }
}
/* -----------------------------------End------------------------------------------------------*/
}
