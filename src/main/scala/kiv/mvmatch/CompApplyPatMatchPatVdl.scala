/*
 * Compiles a declaration-list pattern into a function from a match to a list of Vdecl. A Vdlmv is
 * looked up directly, a PatVdl1 compiles each declaration once, and a PatVdl3 combines both.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._

trait CompApplyPatMatchPatVdl { this: PatVdl =>
    def comp_apply_patmatch: MVMatch => List[Vdecl] = {
        val self = this;
        self match{
          case i:Vdlmv => (subst:MVMatch) => getMatchingVdl(subst, i);
          case i:PatVdl1 =>
              val subst_f = CompApplyPatmatch.comp_apply_patmatch_list[PatVdecl,Vdecl](
                  i.patvdecllist1, _.comp_apply_patmatch );
              (subst:MVMatch) => subst_f(subst);
          // The metavariable's declarations are spliced between the two explicit lists, in the
          // order first list, metavariable, second list.
          case i:PatVdl3 =>
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatVdecl,Vdecl](
                  i.patvdecllist1, _.comp_apply_patmatch );
              val subst_f2 = (x:MVMatch) => getMatchingVdl(x,i.vdlmv);
              val subst_f3 = CompApplyPatmatch.comp_apply_patmatch_list[PatVdecl,Vdecl](
                  i.patvdecllist2, _.comp_apply_patmatch );
              (subst:MVMatch) => {
                // For example, [a] followed by a metavariable bound to [b,c] and then [d] gives
                // [a,b,c,d].
                subst_f1(subst) ::: subst_f2(subst) ::: subst_f3(subst)
              }
        }
    }
}
