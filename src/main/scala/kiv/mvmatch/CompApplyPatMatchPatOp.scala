/*
 * Turns an operation pattern into a function of a match. A PatOp1 returns its stored operation
 * unchanged, while an Opmv is looked up in the match.
 */
package kiv.mvmatch

import kiv.expr._
import Mv._
import kiv.util._
import kiv.util.Basicfuns._

trait CompApplyPatMatchPatOp { this: PatOp =>
    def comp_apply_patmatch: MVMatch => Op = {
        val self = this;
        self match{
        case i:PatOp1 =>
            val rop = i.rop;
            ((subst:MVMatch) => rop);
        case i:Opmv => ((subst:MVMatch) => {
              // If the match yields no instance for the metavariable, a Typeerror naming its
              // symbol is thrown.
              orl(getMatchingOp(subst,i),
                  throw Typeerror(List("apply_patmatch: No instance for " + i.opmvsym.name)))});
        };
    }
}
