package kiv.simplifier

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.util.{Basicfuns, Usererror}
import kiv.util.Basicfuns._

/* **************************************************
   simplifies phi with the data simplifier rules and the forward rules;
   returns whether rules were printed, the simplified formula,
   the used rules and the already forwarded formulas
 ************************************************** */

trait SimpAllEnvStructseq
{this: Structseq =>

def simplify_expr_ext(phi:Expr,inseqs:List[Expr],antep:Boolean,discardp:Boolean,dlprogp:Boolean,simpstuff:Datasimpstuff, forwardinfo:Forwardsimpinfo,opts:kiv.kivstate.Options):(Boolean,(Expr,List[Csimprule],List[Expr],List[kiv.proof.Tree])) =
  {val firstround = false
   val simpusedenv = SimpUsedEnv.emptySimpUsedEnv(forwardinfo.alreadyforwardedfmas,firstround,simpstuff.selvt,false)
   val simpexpenv = SimpExpEnv(this,antep,discardp,false,true,1,simpusedenv)
   // Rewrite and forward functions are installed before simplifying, since both rule sets are
   // used.
   simpstuff.dsimplist.maybe_install_rewrite_functions
   forwardinfo.theforwardrules.maybe_install_forward_functions()
   // A Usererror and a null result both end in fail. Used rules are returned without duplicates,
   // and the proof tree list is always empty.
   val simp_phi = try {
     Basicfuns.orl(simpexpenv.simplify_expr0_check(phi,inseqs),print_error_anyfail(lformat("Unexpected failure in simplify-expr0-check for ~A with inseqs = ~A",phi,inseqs)))
   } catch {
     case _: Usererror => fail
   }
   if (simp_phi != null)
     (simpusedenv.rulesprinted,(simp_phi,simpusedenv.usedrules.distinct,simpusedenv.alreadyforwarded,Nil))
   else fail
  }

}
