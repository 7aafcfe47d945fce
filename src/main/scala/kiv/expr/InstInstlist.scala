/*
 * Instantiates each term and applies the type substitution to each type of an instantiation list.
 * The keys are kept, and a new Instlist is always built.
 */
package kiv.expr

import kiv.instantiation.Instlist

trait InstInstlist {
  self: Instlist =>
    def inst_instlist(subst:Map[Xov,Expr],tysubst:Map[TyOv,Type],trp:Boolean, substeqp : Boolean):Instlist = {
      val instsubst = self.subst.transform{case (k,v) => v.inst_expr(subst,tysubst,trp,substeqp)}
      val insttysubst = self.tysubst.transform{case (k,v) => v.typesubst(tysubst)}
     Instlist(instsubst,insttysubst)
    }
}
