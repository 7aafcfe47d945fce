/*
 * Compiles an exception-handler list pattern. A metavariable is looked up in the match through
 * getMatchingEhl, while an explicit list compiles each handler once and maps them over the match.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._

trait CompApplyPatMatchPatEhl { this: PatEhl =>
    def comp_apply_patmatch: MVMatch => List[ExceptionHandler] = {
        val self = this
        self match{
          case i:Ehlmv => (subst:MVMatch) => getMatchingEhl(subst, i);
          case i:PatEhl1 =>
              val subst_f = CompApplyPatmatch.comp_apply_patmatch_list[PatExceptionHandler,ExceptionHandler](
                  i.pathandlers, _.comp_apply_patmatch );
              (subst:MVMatch) => subst_f(subst);
        };
    }
}
