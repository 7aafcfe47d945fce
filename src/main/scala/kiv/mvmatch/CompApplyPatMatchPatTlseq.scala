/*
 * Compiles the environment and expression patterns once. The returned function instantiates both
 * under a match and packs them into a Tlseq.
 */
package kiv.mvmatch

import kiv.tl.Tlseq
import Mv._

trait CompApplyPatMatchPatTlseq { this: PatTlseq =>
    def comp_apply_patmatch: MVMatch => Tlseq = {
      val subst_f1 = pattlseq_env.comp_apply_patmatch;
      val subst_f2 = pattlseq_expr.comp_apply_patmatch;
      ((mat:MVMatch) => Tlseq(subst_f1(mat),subst_f2(mat)));
    }
}
