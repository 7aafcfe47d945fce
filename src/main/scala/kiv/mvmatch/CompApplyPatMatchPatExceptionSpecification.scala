/*
 * Instantiates one exception-specification pattern under a match, either for a given operation or
 * as the default case.
 */
package kiv.mvmatch

import kiv.expr._
import Mv._

trait CompApplyPatMatchPatExceptionSpecification { this: PatExceptionSpecification =>
    def comp_apply_patmatch:MVMatch => ExceptionSpecification = {
        val self = this;
        self match{
          case i:PatOpExceptionSpecification =>
              // Unlike the other cases, the operation and expression compilers are called inside
              // the returned closure, so they are compiled again for every match.
              val (patop,expr) = (i.op,i.expr);
              (subst:MVMatch) => OpExceptionSpecification(patop.comp_apply_patmatch(subst),expr.comp_apply_patmatch(subst));
          case i:PatDefaultExceptionSpecification =>
              val expr = i.expr;
              (subst:MVMatch) => DefaultExceptionSpecification(expr.comp_apply_patmatch(subst));
        }
    }
}
