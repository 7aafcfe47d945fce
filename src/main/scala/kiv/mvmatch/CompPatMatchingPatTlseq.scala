/*
 * Compiles a Tlseq pattern into a closure that matches tlseq_env first, then tlseq_expr using the
 * matcher that the first match returned.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.tl.Tlseq

//comp stuff for tl

trait CompPatMatchingPatTlseq { self : PatTlseq =>
  def comp_patmatch : (Tlseq, MVMatch) => MVMatch 
  = {
    val cmatchmv_f1 = self.pattlseq_env.comp_patmatch
    val cmatchmv_f2 = self.pattlseq_expr.comp_patmatch
    (seq,mat) => cmatchmv_f2(seq.tlseq_expr, cmatchmv_f1(seq.tlseq_env, mat))
  }
}
