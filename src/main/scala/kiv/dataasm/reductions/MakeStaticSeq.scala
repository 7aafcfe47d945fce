package kiv.dataasm.reductions

import kiv.expr.Xov
import kiv.proof.Seq
import kiv.signature.DefNewSig

/**
 * Turns proof obligations over the (flexible) state variables of a Data ASM into ordinary
 * sequents over static variables.
 */
object MakeStaticSeq {

  /**
   * Replaces every free flexible variable of seq (also in its programs) by a static variable: the
   * static variable of the specification with the same name and type if there is one, else a new
   * one that differs from the variables of seq and the specification variables.
   */
  def static_seq_specvars(seq: Seq, specvars: List[Xov]): Seq = {
    val flexvars = seq.free.filter(_.flexiblep)
    if (flexvars.isEmpty) seq
    else {
      val forbidden = seq.allvars ::: specvars
      val statics = flexvars.foldLeft(List[Xov]())((acc, x) =>
        acc :+ specvars.find(v => !v.flexiblep && v.xovsym == x.xovsym && v.typ == x.typ).
          getOrElse(DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, forbidden ::: acc, true)))
      seq.mapFmas(_.replace(flexvars, statics, true))
    }
  }
}
