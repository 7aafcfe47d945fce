/*
 * Represents one definition clause: its conditions, the defined operation or equality, parameter
 * lists, right-hand side and the axiom it came from. Copy methods rebuild the clause with new
 * parameters, a new right-hand side, or renamed or substituted variables. toDefConstraint turns
 * its variables, flattened parameters and conditions into a DefConstraint.
 */
package kiv.spec

import kiv.expr._
import kiv.proof.Seq
import kiv.util._

import kiv.simplifier.simplifyaux

import kiv.util.Primitive._

case class DefScheme(conds: List[Expr], defop: AnyDefOp,
                     params: List[List[Expr]], rhs: Expr, origax: Seq)
   extends KivType {
     def avars: List[Xov] = detunion_eq(detunion_eq(detunionmap_eq((x:Expr) => x.allvars, conds),
                                        detunionmap_eq((x:Expr) => x.allvars, params.flatten)),
                             rhs.allvars)
     def vars: List[Xov] = detunion_eq(detunion_eq(detunionmap_eq((x:Expr) => x.vars, conds),
                                       detunionmap_eq((x:Expr) => x.vars, params.flatten)),
                            rhs.vars)
     def lhs = defop match {
       case DefOp(op) =>
         simplifyaux.mknap(op.toInstOp, params)
       case DefEq(ty) =>
         // The first parameter list must hold at least two terms; they form the equation, and the
         // remaining lists are applied to it.
         simplifyaux.mknap(Exprfuns.mkeq(params(0)(0), params(0)(1)), params.tail)
     }
     def setParams(newparams: List[List[Expr]]) =
       DefScheme(conds, defop, newparams, rhs, origax)
     def setRhs(newrhs: Expr) = DefScheme(conds, defop, params, newrhs, origax)
     def replace(varlist: List[Xov], repllist: List[Xov]) =
             DefScheme(SubstRepl.replace_exprs(conds, varlist, repllist, false),
                         defop, params.map(_.map(_.repl_xov(varlist, repllist))),
                         rhs.replace(varlist, repllist, false), origax)
     def toDefConstraint = DefConstraint(vars, avars, params.flatten, conds)
     /**
      * Unlike replace, substitution leaves params unchanged and touches only conds and rhs.
      */
     def subst(varlist: List[Xov], termlist: List[Expr]) = {
       val conds2 = conds.map(_.subst(varlist, termlist, false, false))
       val rhs2 = rhs.subst(varlist, termlist, false, false)
       DefScheme(conds2, defop, params, rhs2, origax)
     }
}
