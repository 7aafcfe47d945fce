/*
 * Compiles a sequent pattern. The antecedent is matched first, and the resulting matcher feeds the
 * succedent match.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.proof.Seq

//extending seq*
trait CompPatMatchingPatSeq { self : PatSeq =>
  def comp_patmatch : (Seq,MVMatch) => MVMatch = {
    val cmatchmv_f1 = self.patant.comp_patmatch
    val cmatchmv_f2 = self.patsuc.comp_patmatch
    (seq,mat) => cmatchmv_f2(seq.suc, cmatchmv_f1(seq.ant, mat))
  }
}
