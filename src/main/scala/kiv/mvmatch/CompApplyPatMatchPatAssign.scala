/*
 * Compiles an assignment pattern into a function from a match to an Assign, choosing the case by
 * PatAsg, PatRasg or PatCasg. Variable and term compilers are built once, outside the returned
 * closure, so every later match reuses them.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._
import kiv.util.Basicfuns._

trait CompApplyPatMatchPatAssign { this: PatAssign =>
    def comp_apply_patmatch: MVMatch => Assign = {
        val self = this;
        self match{
          case i:PatAsg =>
              val (xvar,term) = (i.patvar,i.patterm);
              val (subst_f1,subst_f2) = (xvar.comp_apply_patmatch_var,term.comp_apply_patmatch);
              (subst:MVMatch) => {val (svar,sterm) = (subst_f1(subst),subst_f2(subst));
                            // The instantiated variable and term types are compared by reference
                            // (eq). If they are not the same object, the assignment is rejected
                            // through fail.
                            if (!(svar.typ eq sterm.typ)) fail
                            else Asg(svar,sterm);}
          case i:PatRasg =>
              val xvar = i.patvar;
              val subst_f1 = xvar.comp_apply_patmatch_var;
              (subst:MVMatch) => {val svar = subst_f1(subst); Rasg(svar);}
          case i:PatCasg =>
              val (xvar,term) = (i.patvar,i.patchooseterm);
              val (subst_f1,subst_f2) = (xvar.comp_apply_patmatch_var,term.comp_apply_patmatch);
              (subst:MVMatch) => {val (svar,sterm) = (subst_f1(subst),subst_f2(subst));
                            // This is the same reference-equality type check as in the PatAsg
                            // case, applied to the instantiated choose term.
                            if (!(svar.typ eq sterm.typ)) fail
                            else Casg(svar,sterm);}
        }
    }
}
