/*
 * Compiles a variable-declaration pattern into a function from a match to a Vdecl, handling the
 * PatVardecl and PatRvardecl cases. Sub-compilers are built once, outside the returned closure.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._
import kiv.util.Basicfuns._

trait CompApplyPatMatchPatVdecl { this: PatVdecl =>
    def comp_apply_patmatch: MVMatch => Vdecl = {
        val self = this;
        self match{
          case i:PatVardecl =>
              val (xvar,term) = (i.patvar,i.patterm);
              val (subst_f1,subst_f2) = (xvar.comp_apply_patmatch_var,term.comp_apply_patmatch);
              (subst:MVMatch) => { val (svar,sterm) = (subst_f1(subst),subst_f2(subst));
                            // Types are compared with != here, not with the reference eq used for
                            // assignments. If the variable and initial-term types differ, the
                            // declaration is rejected through fail.
                            if (svar.typ != sterm.typ) fail
                            else Vardecl(svar,sterm);};
          case i:PatRvardecl =>
              val xvar = i.patvar;
              val subst_f = xvar.comp_apply_patmatch_var;
              (subst:MVMatch) => { val svar = subst_f(subst); Rvardecl(svar);};
        }
    }
}
