/*
 * Compiles one exception-handler pattern. An operation handler instantiates both its operation and
 * its program, and a default handler only its program; the sub-compilers run before the returned
 * function is applied.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._

trait CompApplyPatMatchPatExceptionHandler { this: PatExceptionHandler =>
    def comp_apply_patmatch: MVMatch => ExceptionHandler = {
        val self = this;
        self match{
          case i:PatOpHandler =>
              val subst_o = i.op.comp_apply_patmatch;
              val subst_p = i.prog.comp_apply_patmatch;
              (subst:MVMatch) => OpHandler(subst_o(subst),subst_p(subst));
          case i:PatDefaultHandler =>
              val subst_p = i.prog.comp_apply_patmatch;
              (subst:MVMatch) => DefaultHandler(subst_p(subst));
        };
    }
}
