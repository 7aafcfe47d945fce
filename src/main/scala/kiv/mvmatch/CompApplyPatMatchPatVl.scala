/*
 * Compiles a variable-list pattern into a function from a match to a list of Xov, using
 * comp_apply_patmatch_var for each explicit element. A Vlmv is looked up in the match, and a
 * PatVl3 surrounds its metavariable's binding with two explicit lists.
 */
package kiv.mvmatch

import kiv.expr._
import Mv._

trait CompApplyPatMatchPatVl { this: PatVl =>
    def comp_apply_patmatch: MVMatch => List[Xov] = {
        val self = this;
        self match{
          case i:Vlmv => (subst:MVMatch) => getMatchingVl(subst, i);
          case i:PatVl1 =>
            val subst_f = CompApplyPatmatch.comp_apply_patmatch_list[PatExpr,Xov](
                i.patvarlist1, _.comp_apply_patmatch_var );
            (subst:MVMatch) => subst_f(subst);
          case i:PatVl3 =>
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatExpr,Xov](
                  i.patvarlist1, _.comp_apply_patmatch_var );
              val subst_f2 = (x:MVMatch) => getMatchingVl(x,i.vlmv);
              val subst_f3 = CompApplyPatmatch.comp_apply_patmatch_list[PatExpr,Xov](
                  i.patvarlist2, _.comp_apply_patmatch_var );
              (subst:MVMatch) => {
                // The result keeps the order first list, metavariable binding, second list. For
                // example, [x], a binding [y,z] and [w] give [x,y,z,w].
                subst_f1(subst) ::: subst_f2(subst) ::: subst_f3(subst);
              }
        }
    }
}
