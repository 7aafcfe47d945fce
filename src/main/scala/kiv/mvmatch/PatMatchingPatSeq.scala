package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.proof.Seq

trait PatMatchingPatSeq { self: PatSeq =>
  /**
   * The antecedent is matched before the succedent.
   */
  def patmatch(obj: Seq, mt: MVMatch): MVMatch = patsuc.patmatch(obj.suc, patant.patmatch(obj.ant, mt))
}
