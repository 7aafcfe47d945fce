/*
 * Implements the "extract vars" sequent rule, which finds a program formula (var-program
 * expression, rely-guarantee box or rely-guarantee diamond) whose variable list names variables
 * the program never assigns. It moves those variables out into an always-formula of primed
 * equations. extractvars_pred guards both the test and rule entry points. The RuleGenerator
 * wrappers apply it on both sides of the sequent, and extractvars_rule_arg rewrites the selected
 * formula into a single premise.
 */
package kiv.tlrule

import kiv.expr.{Blocked, Expr}
import kiv.expr.Exprfuns
import kiv.expr.PExpr
import kiv.expr.ExprConstrs
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.tl.Param
import kiv.util._

object ExtractVars {
  // true if the program contains no expression programs
  def noexprprogp(p : PExpr) : Boolean =
    if (p.choosep) noexprprogp(p.prog) && noexprprogp(p.prog2)
    else if (p.compp || p.ifp || p.itlifp || p.porp || p.intparp || p.rparp || p.sparp || p.aparp)
      noexprprogp(p.prog1) && noexprprogp(p.prog2)
    else if (p.letp || p.whilep || p.itlwhilep || p.whenp || p.pstarp || p.loopp || p.breakp)
      noexprprogp(p.prog)
    else !p.exprprogp
  
  /**
   * Applies only when some listed variable is unassigned and the program holds no expression
   * program. For example, vl = x,y with only x assigned passes, but vl = x with x assigned does
   * not.
   */
  def extractvars_pred(loc : Fmaloc, phi : Expr, devinfo : Devinfo) : Boolean =
    if ((phi.varprogexprp || phi.rgboxp || phi.rgdiap)) {
      val vars = phi.vl
      val varsalpha = phi.prog.asgvars
      Primitive.detdifference_eq(vars,varsalpha).nonEmpty && noexprprogp(phi.prog)
    } else false
    
  def extractvars_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult = 
    RuleGenerator.gen_test_arg_both(extractvars_pred) (x0,x1,x2,x3)
    
  def extractvars_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult = 
    RuleGenerator.gen_test_both(extractvars_pred) (x0,x1,x2)
   
  // variables not assigned by the program are moved into an always-formula of primed equations
  def extractvars_rule_arg(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    val vars = phi.vl
    val alpha = phi.prog
    val varsalpha = alpha.asgvars
    // For example, vl = x,y,z with only x assigned gives alwvars = y,z and redvars = x.
    val alwvars = Primitive.detdifference_eq(vars,varsalpha)
    val alweq = ExprConstrs.mkalw (Param.mkprimedeqs(alwvars))
    val redvars = Primitive.detdifference_eq(vars,alwvars)
    // A var-program is conjoined with the always-equations, while box and diamond forms take them
    // as a hypothesis and keep their rely, guarantee, invariant and exceptions.
    val newphi = if (phi.varprogexprp) Exprfuns.mkcon (ExprConstrs.mkvarprogexpr(redvars,phi.prog),alweq)
    				else Exprfuns.mkimp(alweq, if (phi.rgboxp) ExprConstrs.mkrgbox (redvars,phi.rely,phi.guar,phi.inv,phi.prog,phi.fma,phi.exceptions)
    				else ExprConstrs.mkrgdia (redvars,phi.rely,phi.guar,phi.inv,phi.run,phi.prog,phi.fma,phi.exceptions))
    // The rule yields exactly one premise: the sequent with the formula at fpos replaced.
    val prems = List(seq.repl(fpos,newphi))
    val tree = TreeConstrs.mkvtree(seq,prems,new Text("extract vars"))
    new Ruleresult("extract vars",tree,Refineredtype,arg,new Fmaposrestarg(fpos),testres)
  }
    
  def extractvars_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_both("extract vars",extractvars_pred,extractvars_rule_arg) (x0,x1,x2,x3)
  
  def update_extractvars_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0,x1,x2)

  // always not blocked
  val neverblocked = ExprConstrs.mkalw (Exprfuns.mkneg(Blocked))
}
