/*
 * Compiles an Apl pattern into a function from a match to an Apl. The three parameter-list
 * compilers are built once, then each call instantiates the value, var and out parameters and
 * assembles them.
 */
package kiv.mvmatch

import kiv.prog._
import Mv._
import kiv.util.Basicfuns._

trait CompApplyPatMatchPatApl { this: PatApl =>
    def comp_apply_patmatch: MVMatch => Apl = {
        val subst_f_avalueparams = CompApplyPatmatch.comp_apply_patmatch_pexprlist(this.patavalueparams );
        val subst_f_avarparams = CompApplyPatmatch.comp_apply_patmatch_exprlist(this.patavarparams );
        val subst_f_aoutparams = CompApplyPatmatch.comp_apply_patmatch_exprlist(this.pataoutparams );
        (subst:MVMatch) => {
          val new_avalueparams = subst_f_avalueparams(subst);
          val new_avarparams = subst_f_avarparams(subst);
          val new_aoutparams = subst_f_aoutparams(subst);
          // Every instantiated out parameter must satisfy xovp; otherwise the call ends in fail
          // instead of building the Apl.
          if (!new_aoutparams.forall(_.xovp)) fail
          else Apl(new_avalueparams,new_avarparams,new_aoutparams)
        }
    }
}
