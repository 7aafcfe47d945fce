/*
 * Compiles the antecedent and succedent patterns once. The returned function instantiates both
 * under a match and joins them with TreeConstrs.mkseq.
 */
package kiv.mvmatch

import kiv.proof._
import Mv._

trait CompApplyPatMatchPatSeq { this: PatSeq =>
    def comp_apply_patmatch:MVMatch => Seq = {
      val subst_f1 = patant.comp_apply_patmatch;
      val subst_f2 = patsuc.comp_apply_patmatch;
      ((mat:MVMatch) => TreeConstrs.mkseq(subst_f1(mat),subst_f2(mat)));
    }
}
