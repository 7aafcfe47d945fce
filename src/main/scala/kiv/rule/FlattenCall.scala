/*
 * Pulls a value-returning call out of the leading statement of a weakest-precondition formula: the
 * call is replaced by a fresh variable, and an assignment of the call to that variable is put in
 * front. The rule, argument-rule, test and update entry points for the antecedent and succedent
 * all hand off to RuleGenerator. The test and rule entry points share flattenCallPred as the
 * applicability check, and the argument rules share modifyFlattenCallFun as the rewrite, which
 * yields exactly one new formula.
 */
package kiv.rule

import kiv.expr.{WPFma, Expr}
import kiv.prog.{Asg, Parasg1}
import kiv.proof.Seq
import kiv.util.Primitive._
import kiv.proof._
import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.signature.GlobalSig

object FlattenCall {

  /**
   * Both update functions hand off unchanged to the generic update, so the left and right variants
   * behave the same here.
   */
  def update_flatten_call_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

  def update_flatten_call_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

  def flatten_call_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("flatten call left", flattenCallPred _, flatten_call_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

  def flatten_call_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("flatten call right", flattenCallPred _, flatten_call_r_rule_arg _)(seq, goalinfo, testresult, devinfo)

  def flatten_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo,
                              rulearg: Rulearg): Ruleresult =
    // The same rule name is used as in flatten_call_l_rule, and modifyFlattenCallFun builds the
    // replacement formula.
    RuleGenerator.gen_l_rule_arg_nosplit("flatten call left", modifyFlattenCallFun _)(seq, goalinfo, testresult, devinfo, rulearg)

  def flatten_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo,
                              rulearg: Rulearg): Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("flatten call right", modifyFlattenCallFun _)(seq, goalinfo, testresult, devinfo, rulearg)

  def flatten_call_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(flattenCallPred _)(seq, goalinfo, devinfo)

  def flatten_call_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(flattenCallPred _)(seq, goalinfo, devinfo)

  def flatten_call_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(flattenCallPred _)(seq, goalinfo, devinfo, rulearg)

  def flatten_call_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(flattenCallPred _)(seq, goalinfo, devinfo, rulearg)

  /**
   * Applicable if the leading statement is a (b)call with a non-unit result
   * that is not already the term of the toplevel call assignment.
   */
  def flattenCallPred(the_fma: Expr, d: Devinfo): Boolean =
            // WPFmap is checked first, so && short-circuits and the statement accessors below run
            // only on weakest-precondition formulas.
            the_fma.WPFmap &&
            {val stm = the_fma.leading_seq_stm_phi
             (stm.callp || stm.bcallp) &&
             stm.proc.proctype.resulttype != GlobalSig.unit_type &&
             (the_fma.prog.toplevel_callasg match {
               // If the toplevel call assignment already has this call as its term, the call was
               // flattened before, and applying the rule again would only add another fresh
               // variable.
               case None => true
               case Some(Asg(_,term)) => term != stm
             })
            }

  /**
   * Replaces the leading call by a fresh result variable and puts an
   * assignment of the call to that variable in front.
   */
  def modifyFlattenCallFun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    // The cast relies on flattenCallPred having accepted the formula as a weakest-precondition
    // formula.
    val callfma = phi.asInstanceOf[WPFma]
    val call = callfma.leading_seq_stm_phi

    val sysinfo = devinfo.devinfosysinfo
    val specvars = sysinfo.sysdatas.dataspec.specvars
    // The variables of phi and of the rest of the sequent are collected so the fresh variable
    // clashes with none of them.
    val seqvars = detunion_eq(phi.allvars, restseq.vars)

    // The specification's variables are added to pats, but only the sequent's variables go into
    // forbs.
    val pats = seqvars ::: specvars
    val forbs = seqvars 

     
    val returntype = call.proc.proctype.resulttype
    val returnvar = Variables.get_new_var_for_type(returntype, false, pats, forbs, true)
    val postphi = callfma.repl_leading_stm_wpfma(Some(returnvar))

    // add assignment to remember result of procedure call
    val fma = postphi.asInstanceOf[WPFma]
    val asg = Asg(returnvar,call)
    // A leading call f(a) is turned into a parallel assignment r := f(a) that runs before the
    // remaining program, which now uses r where f(a) stood.
    val newphi = fma.add_leading_prog(Parasg1(List(asg)))
    List(newphi)
  }

}
