/*
 * Builds sequent-calculus rules for the path quantifiers recognised by pallp and pexp. Each
 * quantifier has a predicate and test functions that check a sequent position for it. Each rule
 * has a rule_arg function that builds a proof step with one premise, a rule function that finds
 * the formula through gen_rule_left or gen_rule_right and passes it on, and an update function.
 * Discard rules replace the formula by its fma. Focus rules keep the temporal conditions of the
 * context and fold every other context formula into a Pex guard, while step rules leave the
 * rewrite to ctl_pex_calc_step_fun.
 */
package kiv.tlrule

import kiv.proof._
import kiv.tl._
import kiv.rule._
import kiv.expr._

import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern._
import kiv.rule.RuleGenerator._
import kiv.signature.GlobalSig._
import kiv.tl.CalcDnfCnf._
import kiv.proof.TreeConstrs._
import kiv.util.Basicfuns._
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.rule.{Leftloc, Rightloc}
import kiv.proof.Tree

object CTL {
  // All Path predicate
  def pall_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    phi.pallp
  /**
   * Argument variants check the formula position given in arg, while the variants without arg let
   * the generic helper search the succedent or antecedent for a match.
   */
  def pall_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    gen_test_arg_right(pall_pred)(seq, goalinfo, devinfo, arg)
  def pall_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    gen_test_arg_left(pall_pred)(seq, goalinfo, devinfo, arg)

  def pall_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_left(pall_pred)(seq, goalinfo, devinfo)
  def pall_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_right(pall_pred)(seq, goalinfo, devinfo)

  def pall_discard_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                              devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // The position must point into the antecedent at a formula for which pallp holds; anything
    // else makes print_error_fail abort before a premise is built.
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!(fpos.theloc == Leftloc && phi.pallp))
      print_error_fail("Unexpected argument in pall discard left")
    // Only the chosen formula changes; the rest of the sequent stays where it was, so the result
    // is a single premise.
    val prems = List(seq.repl(fpos, phi.fma))
    val tree = mkvtree(seq, prems, Text("pall discard left"))
    // Fmaposrestarg(fpos) records the rewritten position, which the update function passes to
    // generic_update_fun.
    Ruleresult("pall discard left", tree, Refineredtype, arg, Fmaposrestarg(fpos), testres)
  }

  // Splits off the temporal conditions; every other formula goes to the rest list
  def partitiontlcondp(philist:List[Expr]) : (List[Expr], List[Expr]) = {
    // Mutable buffers collect both partitions in one pass, then turn into immutable lists.
    val bcond = new collection.mutable.ListBuffer[Expr]() 
    val brest = new collection.mutable.ListBuffer[Expr]()
    for (phi <- philist)
        // Each formula goes to exactly one of the two lists, keeping its order. For example,
        // [c, x] with only c a condition gives ([c], [x]).
        if (phi.tl_condp) bcond+=phi else brest+=phi
      (bcond.toList,brest.toList)
  }
  
  
  def pall_focus_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                            devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!(fpos.theloc == Rightloc && phi.pallp))
      print_error_fail("Unexpected argument in pall focus right")
    // The focused formula is removed first, so it appears in neither partition and is never folded
    // into its own guard.
    val restseq = seq.remove_fpos(fpos)
    val (gamma01, gamma11) = partitiontlcondp(restseq.ant)
    // For example, with antecedent [c, a] and succedent [phi, b] where only c is a condition,
    // gamma01=[c], gamma11=[a], delta01=[], delta11=[b].
    val (delta01, delta11) = partitiontlcondp(restseq.suc)
    // Non-condition antecedents are conjoined and non-condition succedents are disjoined and
    // negated, and mk_t_f_con combines the two. In the example this gives
    // mk_t_f_con(mk_conjunction([a]), mk_t_f_neg(mk_disjunction([b]))).
    val restphi = mk_t_f_con(mk_conjunction(gamma11), 
                             mk_t_f_neg(mk_disjunction(delta11)))
    // When the combined context equals true_op, no guard is added and the body of phi stands
    // alone; otherwise the body is implied by Pex of the context.
    val ephi = if (restphi==true_op) phi.fma else Imp(Pex(restphi), phi.fma)
    // The premise keeps only the condition entries. Everything else
    // now lives inside ephi.
    val prems = List(mkseq(gamma01, ephi::delta01))
    val tree = mkvtree(seq, prems, Text("pall focus right"))
    Ruleresult("pall focus right", tree, Refineredtype, arg, 
               Fmaposrestarg(fpos), testres)
  }

  /**
   * gen_rule_left selects a matching antecedent formula with pall_pred and forwards it as the
   * argument to pall_discard_l_rule_arg.
   */
  def pall_discard_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                          devinfo : Devinfo) : Ruleresult =  
    gen_rule_left("pall discard left", pall_pred, pall_discard_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def pall_focus_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                        devinfo : Devinfo) : Ruleresult =  
    gen_rule_right("pall focus right", pall_pred, pall_focus_r_rule_arg)(seq, goalinfo, testres, devinfo)
  /**
   * Both pall update functions delegate unchanged to generic_update_fun, which receives the
   * Fmaposrestarg built by the rule.
   */
  def update_pall_discard_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)
  def update_pall_focus_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)

 // Exist Path predicate
  def pex_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    phi.pexp
  /**
   * Same pattern as the pall tests, but filtered by pex_pred.
   */
  def pex_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    gen_test_arg_right(pex_pred)(seq, goalinfo, devinfo, arg)
  def pex_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    gen_test_arg_left(pex_pred)(seq, goalinfo, devinfo, arg)

  def pex_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_right(pex_pred)(seq, goalinfo, devinfo)
  def pex_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_left(pex_pred)(seq, goalinfo, devinfo)

  def pex_step_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                          devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    // The formula is wrapped in a Tlseq with true_op on the other side, and the state carries the
    // goal's goalinfo, variables and devinfo. The right-hand step passes 1 here and the left-hand
    // step passes 0; apart from that the two constructions are identical.
    val st = Tlstate(Tlseq(true_op,phi), 1, false, Nil, Emptyarg,Nil,List(goalinfo), seq.vars, seq.allvars, devinfo)
    // The resulting state's st_obj is cast back to Tlseq, and its expression replaces the original
    // formula. Any other object type would throw a ClassCastException.
    val newphi = ctl_pex_calc_step_fun(st).st_obj.asInstanceOf[Tlseq].tlseq_expr
    val prems = List(seq.repl(fpos, newphi))
    val tree = mkvtree(seq, prems, Text("pex step right"))
    Ruleresult("pex step right", tree, Refineredtype, arg, 
               Fmaposrestarg(fpos), testres)
  }

  def pex_discard_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                             devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!(fpos.theloc == Rightloc && phi.pexp))
      print_error_fail("Unexpected argument in pex discard right")
    // Discarding on the succedent side keeps only the body, like the antecedent-side pall discard.
    val prems = List(seq.repl(fpos, phi.fma))
    val tree = mkvtree(seq, prems, Text("pex discard right"))
    Ruleresult("pex discard right", tree, Refineredtype, arg, 
               Fmaposrestarg(fpos), testres)
  }

  /**
   * The pex check must succeed on the antecedent side, so this rule is only reached for left
   * positions.
   */
  def pex_focus_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                           devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!(fpos.theloc == Leftloc && phi.pexp))
      print_error_fail("Unexpected argument in pall focus right")
    val restseq = seq.remove_fpos(fpos)
    val (gamma01, gamma11) = partitiontlcondp(restseq.ant)
    val (delta01, delta11) = partitiontlcondp(restseq.suc)
    // This mirrors the pall focus right rule on the antecedent side. Here the rest is built with
    // mk_t_f_con, and the body is conjoined rather than implied.
    val restphi = mk_t_f_con(mk_conjunction(gamma11), 
                             mk_t_f_neg(mk_disjunction(delta11)))
    val ephi = if (restphi==true_op) phi.fma else Con(Pex(restphi), phi.fma)
    // The new formula goes first in the antecedent, followed by the kept conditions; the succedent
    // keeps only its conditions.
    val prems = List(mkseq(ephi::gamma01, delta01))
    val tree = mkvtree(seq, prems, Text("pex focus left"))
    Ruleresult("pex focus left", tree, Refineredtype, arg, 
               Fmaposrestarg(fpos), testres)
  }

  def pex_step_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                          devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    // The step direction value is 0 for the antecedent, against 1 in pex_step_r_rule_arg.
    val st = Tlstate(Tlseq(true_op,phi), 0, false, Nil, Emptyarg,Nil,List(goalinfo), seq.vars, seq.allvars, devinfo)
    val newphi = ctl_pex_calc_step_fun(st).st_obj.asInstanceOf[Tlseq].tlseq_expr
    val prems = List(seq.repl(fpos, newphi))
    val tree = mkvtree(seq, prems, Text("pex step left"))
    Ruleresult("pex step left", tree, Refineredtype, arg, 
               Fmaposrestarg(fpos), testres)
  }

  /**
   * Each pex rule function pairs a display name with pex_pred and its rule_arg function;
   * gen_rule_right or gen_rule_left decides which side is searched.
   */
  def pex_step_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                      devinfo : Devinfo) : Ruleresult =  
    gen_rule_right("pex step right", pex_pred, pex_step_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def pex_discard_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                         devinfo : Devinfo) : Ruleresult =  
    gen_rule_right("pex discard right", pex_pred, pex_discard_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def pex_focus_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                       devinfo : Devinfo) : Ruleresult = 
    gen_rule_left("pex focus left", pex_pred, pex_focus_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def pex_step_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, 
                      devinfo : Devinfo) : Ruleresult =  
    gen_rule_left("pex step left", pex_pred, pex_step_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * All four pex update functions delegate to generic_update_fun with the rule's stored rest
   * argument.
   */
  def update_pex_step_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)
  def update_pex_step_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)
  def update_pex_discard_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)
  def update_pex_focus_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = 
    generic_update_fun(tree, goalinfo, rulerestarg)


}
