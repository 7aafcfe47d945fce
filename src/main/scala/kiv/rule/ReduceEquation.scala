/*
 * Implements a proof rule that turns an equation or equivalence whose two sides share the same
 * outermost symbol or binder into a simpler formula. reduce_equation_pred decides whether the rule
 * applies at a formula location, and modify_reduce_equation_fun builds the replacement formula.
 * The test and rule entry points pass both to RuleGenerator helpers together with the rule name
 * "reduce equation". A negated formula keeps its negation around the result.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaPattern._
import kiv.proof._
import kiv.util.Typeerror
import kiv.kivstate.Devinfo
import kiv.signature.DefNewSig
import kiv.util.Primitive._

object ReduceEquation {

   // applicable to an equation or equivalence (negated on the left side) whose two sides
   // have the same function symbol or are binders of the same kind with equally typed variables
   def reduce_equation_pred(loc: Fmaloc, phi0: Expr, devinfo: Devinfo) : Boolean =
  {
     // On the left side only a negated equation qualifies, and its negation is stripped; an
     // unnegated left formula makes the rule inapplicable.
     val phi =  if (!loc.leftlocp) phi0 
		  else if (phi0.negp) phi0.fma 
		       else return false
     if (!phi.equivp && !phi.eqp) return false
     if (phi.xovp) return false
     val tl = phi.termlist
     val phi1 = tl.head
     val phi2 = tl.tail.head
     phi1 match {
       // Only the function symbols are compared here; the argument lists are handled later by the
       // modify function.
       case Ap(f, _) => if (phi2.app && phi2.fct == f) true else false
       // Binders qualify only when their bound variables match pairwise by type, so that one fresh
       // variable list can replace both.
       case All(vl1, e1)     => phi2.allp && Forall2((v1:Xov, v2:Xov) => v1.typ == v2.typ, vl1, phi2.vl)
       case Ex(vl1, e1)      => phi2.exp  && Forall2((v1:Xov, v2:Xov) => v1.typ == v2.typ, vl1, phi2.vl)
       case Lambda(vl1, e1)  => phi2.lambdap && Forall2((v1:Xov, v2:Xov) => v1.typ == v2.typ, vl1, phi2.vl)
       case _ => false
     }
  }

  def modify_reduce_equation_fun(phi0: Expr, seq: Seq, devinfo: Devinfo) : List[Expr] =
    {
      // Assumes the predicate already accepted phi0, so the termlist has two entries of matching
      // shape.
      val phi = if (phi0.negp) phi0.fma else phi0
      val tl = phi.termlist
      val phi1 = tl.head
      val phi2 = tl.tail.head
      val resphi = phi1 match {
        case Ap(_, tl1) =>
          // The result is built from the two argument lists by mk_t_f_con_equation.
          mk_t_f_con_equation(tl1, phi2.termlist)

        case All(vl1, e1) =>
          val seqvars = detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.fma
          // Fresh variables are chosen away from every variable of the formula and the sequent, so
          // renaming cannot capture free variables.
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val new_e1 = e1.replace(vl1, vl0, true)
          val new_e2 = e2.replace(vl2, vl0, true)
          // Once both bodies use the same fresh variables, the binders are dropped and the bodies
          // are related by an equivalence.
          mkequiv(new_e1, new_e2) 

        case Ex(vl1, e1)  =>
          val seqvars = detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.fma
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val new_e1 = e1.replace(vl1, vl0, true)
          val new_e2 = e2.replace(vl2, vl0, true)
          mkequiv(new_e1, new_e2) 

        case Lambda(vl1, e1)  =>
          val seqvars = detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.lambdaexpr
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val new_e1 = e1.replace(vl1, vl0, true)
          val new_e2 = e2.replace(vl2, vl0, true)
          // Lambda bodies are terms rather than formulas, so they are joined with Eq instead of
          // mkequiv.
          Eq(new_e1, new_e2) 

        case _ => ???
      }
      List(if (phi0.negp) Neg(resphi) else resphi)
    }

  def reduce_equation_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult = {
     RuleGenerator.gen_test_arg_both(reduce_equation_pred)(x0, x1, x2, x3)
  }

  def reduce_equation_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = {
    RuleGenerator.gen_test_both(reduce_equation_pred)(x0, x1, x2)
  }

  def reduce_equation_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult = {
    // This variant accepts only an explicit formula position; any other argument raises a
    // Typeerror.
    if (!x4.fmaposargp) throw Typeerror("reduce equation should have a formula position as rule argument")

    RuleGenerator.gen_rule_arg_nosplit(x4.thefmapos.theloc, "reduce equation", modify_reduce_equation_fun)(
      x0, x1, x2, x3, x4)
  }

  def reduce_equation_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult = {
    RuleGenerator.gen_rule_both("reduce equation", reduce_equation_pred, reduce_equation_rule_arg)(
      x0, x1, x2, x3)
  }

  def update_reduce_equation_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = {
    RuleGenerator.generic_update_fun(x0, x1, x2)
  }

}
