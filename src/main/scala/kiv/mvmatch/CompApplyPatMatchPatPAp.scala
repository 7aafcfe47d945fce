/*
 * Instantiates a PatPAp pattern. The function and argument patterns are compiled once, then each
 * match yields either a beta-reduced expression or a new PAp.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.Prettyprint
import Mv._
import kiv.util._

trait CompApplyPatMatchPatPAp { this: PatPAp =>
    def comp_apply_patmatch: MVMatch => PExpr = {
        val subst_f = this.patpfct.comp_apply_patmatch;
        val subst_fs = CompApplyPatmatch.comp_apply_patmatch_pexprlist(this.patptermlist);
        (subst:MVMatch) => {
          subst_f(subst) match{
            case cfct1 =>
              subst_fs(subst) match{ case ctermlist1 => {
                (cfct1,ctermlist1) match{
                  // Reduction happens only when the function becomes a Lambda, the pattern's
                  // function was not itself a lambda pattern, and every argument is an Expr. For
                  // example, a one-variable lambda applied to one term substitutes that term for
                  // its variable.
                  case (cfct1:Lambda,ctermlist1) if !patpfct.patlambdap && ctermlist1.forall(_.exprp) => {
                    // If the number of arguments differs from the lambda's variable list, a
                    // Typeerror is thrown instead of a term being built.
                    if (ctermlist1.length != cfct1.vl.length)
                      throw Typeerror(Prettyprint.xformat("Illegal application of ~A on ~A",cfct1,ctermlist1));
                    else //Beta conversion
                      cfct1.lambdaexpr.subst (cfct1.vl,ctermlist1.map(_.asInstanceOf[Expr]), false, false)}
                  // In every other case, including non-Expr arguments, the application is rebuilt
                  // unreduced.
                  case _ => new PAp(cfct1,ctermlist1)}} } } };
    }
}
