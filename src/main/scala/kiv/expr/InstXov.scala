/*
 * A variable in the substitution's domain maps to its term, otherwise to itself with its type
 * substituted.
 */
package kiv.expr

//Instantiation Functions----------------------------------------------------------------------------

trait InstXov {
  self: Xov =>
     def inst_xov(subst:Map[Xov,Expr],tysubst:Map[TyOv,Type]):Expr = subst.getOrElse(self,self.typesubst(tysubst))
}
