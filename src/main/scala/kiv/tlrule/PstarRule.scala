/*
 * Implements left and right sequent rules that unfold the leading pstar statement of a temporal
 * formula. tl_pstar_pred selects formulas whose leading statement is a pstar. modify_tl_pstar_fun
 * turns such a formula into two cases, one more iteration or stopping. Both are handed to
 * RuleGenerator's nosplit generators, one for each side of the sequent.
 */
package kiv.tlrule

import kiv.expr.{Expr, LastExc, Laststep}
import kiv.expr.Exprfuns
import kiv.expr.ExprConstrs
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.prog.ProgConstrs
import kiv.util.Basicfuns

object PstarRule {
  def tl_pstar_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    // Basicfuns.orl falls back to false, so a formula with no usable leading statement is not
    // selected.
    Basicfuns.orl(phi.leading_stm_tlphi.pstarp,false)
  
  // unfolds the leading pstar statement: one more iteration, or termination
  def modify_tl_pstar_fun(phi : Expr,restseq : Seq,devinfo : Devinfo) : List[Expr] = {
    val pstarstm = phi.leading_stm_tlphi
    val bdy = pstarstm.prog
    val simpnotlast = bdy.prog_stepsp.trup
    // If the body's steps are not all true, it is wrapped with "not Laststep" so an unfolded
    // iteration cannot finish immediately.
    val bdyandlast = if (simpnotlast) bdy else ProgConstrs.mkexprprog(Exprfuns.mkcon (ExprConstrs.mkvarprogexpr(phi.vl,bdy),Exprfuns.mkneg(Laststep)))
    // The first case replaces pstar by the body followed by the same pstar again.
    val alpha1 = phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(bdyandlast,pstarstm)),true)
    val lastcon = if (phi.varprogexprp) Laststep else Exprfuns.mkcon (Laststep,phi.fma)
    // The second case drops the leading statement. If that fails, it falls back to Laststep, or to
    // fma under a last step without exception.
    val alpha2 = Basicfuns.orl(phi.repl_leading_stm_phi(None,true),
      if (phi.varprogexprp) Laststep else Exprfuns.mkimp(Exprfuns.mkcon(Laststep,Exprfuns.mkneg(new LastExc(None))),phi.fma))
    // Order matters: the iteration case comes first, then the termination case.
    List(alpha1,alpha2)
  }
    

  def tl_pstar_r_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult = 
    RuleGenerator.gen_test_arg_right(tl_pstar_pred) (x0,x1,x2,x3)
    
  def tl_pstar_l_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult = 
    RuleGenerator.gen_test_arg_left(tl_pstar_pred) (x0,x1,x2,x3)    
    
  def tl_pstar_r_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_pstar_pred) (x0,x1,x2)
  
  def tl_pstar_l_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_pstar_pred) (x0,x1,x2)
  
  def tl_pstar_r_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult = 
    RuleGenerator.gen_r_rule_arg_nosplit("tl pstar right",modify_tl_pstar_fun) (x0,x1,x2,x3,x4)
  
  def tl_pstar_l_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult = 
    RuleGenerator.gen_l_rule_arg_nosplit("tl pstar left",modify_tl_pstar_fun) (x0,x1,x2,x3,x4)
  
  def tl_pstar_r_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl pstar right",tl_pstar_pred,tl_pstar_r_rule_arg) (x0,x1,x2,x3)
  
  def tl_pstar_l_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl pstar left",tl_pstar_pred,tl_pstar_l_rule_arg) (x0,x1,x2,x3)
  
  def update_tl_pstar_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0,x1,x2)
  
  def update_tl_pstar_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0,x1,x2)
}
