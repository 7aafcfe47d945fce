/*
 * Compiles an exception-specification list pattern. An Eslmv is resolved through getMatchingEsl,
 * while a PatEsl1 compiles each specification once and instantiates them in order.
 */
package kiv.mvmatch

import kiv.expr._
import Mv._

trait CompApplyPatMatchPatEsl { this: PatEsl =>
    def comp_apply_patmatch: MVMatch => List[ExceptionSpecification] = {
        val self = this
        self match{
          case i:Eslmv => (subst:MVMatch) => getMatchingEsl(subst, i);
          case i:PatEsl1 =>
              val subst_f = CompApplyPatmatch.comp_apply_patmatch_list[PatExceptionSpecification,ExceptionSpecification](
                  i.patexcspecs, _.comp_apply_patmatch );
              (subst:MVMatch) => subst_f(subst);
        };
    }
}
