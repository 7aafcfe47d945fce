/*
 * Holds a definition constraint made of quantified variables, parameter terms and side conditions,
 * and turns it into a formula over given variables. toFormula equates each given variable with its
 * parameter and removes the quantified variables that have a defining equation. It then
 * existentially quantifies the quantified variables that remain.
 */
package kiv.spec

import kiv.expr.ExprfunsExpr
import kiv.expr._
import kiv.util._ 
import kiv.printer.Prettyprint

import kiv.util.Primitive._

case class DefConstraint(qvars: List[Xov], allvs: List[Xov], params: List[Expr], conds: List[Expr])
   extends KivType {
     def toFormula(xs: List[Xov]) = {
       // Pairs xs with params by position. For example, xs [x], params [v], qvars [v] and conds
       // [p(v)] give x = v, so v is eliminated by x and the result is p(x) with nothing left to
       // quantify.
       val eqs = Map2((x:Xov,pm:Expr) => FormulaPattern.Eq(x,pm), xs, params)
       var eqsandconds = eqs ::: conds

     //Try eliminate all quantified vars by equalities (a la Q v: f(v) = t AND ... <=> ALL vars \ Q v: ...)
     val elimvs_elimts = (qvars.flatMap(v => {
         // Each equation is removed once it is used, so the order of qvars decides which variable
         // an equation eliminates.
         val opteq1 = eqsandconds.find(phi => phi.eqp && phi.term1 == v && ! phi.term2.free.contains(v))
         if (opteq1.isDefined) {
           eqsandconds = remove(opteq1.get, eqsandconds)
           Some(v, opteq1.get.asInstanceOf[ExprfunsExpr].term2)
         }
         else {
           val opteq2 = eqsandconds.find(phi => phi.eqp && phi.term2 == v  && ! phi.term1.free.contains(v))
           if (opteq2.isDefined) {
             eqsandconds = remove(opteq2.get, eqsandconds)
             Some(v, opteq2.get.asInstanceOf[ExprfunsExpr].term1)
           } else None
         }
       }): List[(Xov,Expr)])
     val elimvs = fsts(elimvs_elimts)
     val elimts = snds(elimvs_elimts)

     val restvs = detdifference_eq(qvars, elimvs)
     /**
      * All eliminated variables are substituted at once into the conjunction of the remaining
      * equations and conditions.
      */
     val finfma=  FormulaFct.mk_t_f_ex(restvs, FormulaFct.mk_t_f_conjunction(eqsandconds).subst(elimvs, elimts, false, false))
     if (testaxtodef.residdebug)
       println(pprint(xs) + " transformed to " + Prettyprint.pp(finfma))
     finfma
   }

   def pprint(xs : List[Xov]) =
    if(!qvars.isEmpty)
    "Ex "+qvars+". "+ Prettyprint.xpp(Exprfuns.mk_con_equation(xs, params)) + " AND "+Prettyprint.xpp(conds);
    else Prettyprint.xpp(Exprfuns.mk_con_equation(xs, params)) + " AND "+Prettyprint.xpp(conds);
 }
