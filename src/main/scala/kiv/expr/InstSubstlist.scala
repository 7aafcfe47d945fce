/*
 * Instantiates only the term list, keeps the variable list, and always builds a new Substlist.
 */
package kiv.expr

import kiv.instantiation.Substlist

trait InstSubstlist {
  self:Substlist =>
    def inst_substlist(subst:Map[Xov,Expr],tysubst:Map[TyOv,Type],trp:Boolean, substeqp : Boolean):Substlist = {
     Substlist( self.suvarlist, self.sutermlist.map(_.inst_expr(subst,tysubst,trp,substeqp)))
    }
}
