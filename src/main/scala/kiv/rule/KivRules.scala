/*
 * Builds the prover's table of proof rules and looks rules up by name. Most entries are
 * RuleWrapper values that bundle a display name, the goal types the rule applies to, and its test,
 * rule, argument-test, argument-rule and update functions. Other entries are DevinforuleWrapper
 * values or standalone rule objects. rules0 joins the hand-written list with the temporal-logic,
 * annotation and when rule lists, and rules appends TLToplevel.tl_rulelist on every call.
 * get_any_rule and get_rule search whatever list they are given, so names must be unique within
 * that list for a lookup to succeed.
 */
package kiv.rule

import kiv.shostak.RuleShostak
import kiv.smt.{CVC4RuleDebug, CVC4RuleQE, CVC4RuleSMT, Z3RuleDebug, Z3RuleQE, Z3RuleSMT}
import kiv.tlrule.TLRules.all_tl_rules
import kiv.command.ShowSeq.{abbrev_expr_rule, abbrev_expr_test, abbrev_expr_test_arg}
import kiv.proof._
import kiv.rule.Quants._
import kiv.tl._
import kiv.simplifier.PLSimplifier
import kiv.heuristic.PLUnfold
import kiv.util.Basicfuns
import kiv.util.Statistic
import kiv.kivstate.Devinfo

import kiv.util.Typeerror





/**
 * Singleton that holds the rule registry and the name lookup. Its vals initialize in textual order
 * when the object is first touched, so every val a later val uses must be declared above it.
 */
object KivRules {

  /**
   * Resolves a rule name against the supplied list by exact, case-sensitive String equality. The
   * name is first rewritten, then all matches are collected. The lookup fails if nothing matches
   * and asserts if more than one entry matches. For example, "simplifier" returns the PLSimplifier
   * wrapper, "TL left" returns whatever entry is named "TL", and an unknown name throws
   * Basicfuns.fail. The list is a parameter, so callers may search rules, rules0 or any other
   * list.
   */
  def get_any_rule(rule_name0 : String, all_rules : List[Anyrule]) : Anyrule = {
    // "TL left" and "TL right" are both looked up as the rule named "TL"
    val rule_name = if (List("TL left", "TL right").contains(rule_name0)) "TL" else rule_name0
    // Keeps every match rather than stopping at the first one, so that duplicate names in the list
    // can be detected on the next line. This scans the whole list, so the cost grows linearly with
    // its length.
    val candidates = all_rules.filter(_.name == rule_name)
    // Two or more entries with the same name stop the lookup with an AssertionError from
    // Predef.assert. Two such entries are heap_assign_r_rule and assign_r_rule, which are both
    // named "assign right". Any list holding both would fail here for that name.
    assert(candidates.size <= 1)
    // The empty case is checked before head, because head on an empty List would throw
    // NoSuchElementException instead of the project's Basicfuns.fail.
    if (candidates.isEmpty) throw Basicfuns.fail
    // Exactly one candidate remains at this point, so head is that single match.
    candidates.head
  }
  /**
   * Narrows the result of get_any_rule to Rule. A missing or duplicate name fails inside
   * get_any_rule before the match is reached. The Typeerror message carries rule_name0 as passed
   * in, so a request for "TL left" reports "TL left" and not the rewritten "TL".
   */
  def get_rule(rule_name0 : String, all_rules : List[Anyrule]) : Rule = get_any_rule(rule_name0, all_rules) match {
    // A match on a Rule is returned unchanged.
    case r : Rule => r
    // Any other Anyrule, such as an entry that is not a Rule, is rejected with a Typeerror.
    case _ => throw Typeerror("illegal call of get_rule" :: rule_name0 :: Nil)
  }

  /**
   * Test function that ignores its sequent, goal info and Devinfo and returns Notestres for every
   * input. It takes the test slot of the "vardecls left" and "vardecls right" entries. Those
   * entries otherwise reuse LetRule's let functions, so they differ from "let left" and "let
   * right" in this test and in their names.
   */
  def always_false_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult = Notestres

  /**
   * Kept as a named val instead of being written inline in rules0, which places it by name further
   * down. It must stay above rules0: vals in an object initialize top to bottom, so moving it
   * below rules0 would put null into the list. The arguments follow the RuleWrapper order used
   * throughout: name, goal-type set, test, rule, argument test, argument rule, update function.
   */
  val assign_r_rule = new RuleWrapper("assign right", Set(Maingoaltype), AssignRule.dl_assign_r_test, AssignRule.dl_assign_r_rule, AssignRule.dl_assign_r_arg_test, AssignRule.dl_assign_r_rule_arg, UpdateFunctions.update_assign_r_rule)
  /**
   * Left-hand counterpart of assign_r_rule. It uses AssignRule's dl_assign_l functions and
   * UpdateFunctions.update_assign_l_rule, and rules0 refers to it by name, so it too must stay
   * declared above rules0.
   */
  val assign_l_rule = new RuleWrapper("assign left", Set(Maingoaltype), AssignRule.dl_assign_l_test, AssignRule.dl_assign_l_rule, AssignRule.dl_assign_l_arg_test, AssignRule.dl_assign_l_rule_arg, UpdateFunctions.update_assign_l_rule)
  /**
   * Heap variant of "assign right". Only the test and the argument test change, to AssignRule's
   * heap_dl functions. The rule, argument rule, update function and the name itself are shared
   * with assign_r_rule. The literal list in rules0 holds assign_r_rule, not this value, and
   * because the name is identical the two cannot share a list that is searched with get_any_rule.
   */
  val heap_assign_r_rule = new RuleWrapper("assign right", Set(Maingoaltype), AssignRule.heap_dl_assign_r_test, AssignRule.dl_assign_r_rule, AssignRule.heap_dl_assign_r_arg_test, AssignRule.dl_assign_r_rule_arg, UpdateFunctions.update_assign_r_rule)
  /**
   * Heap variant of "assign left". It swaps in the heap_dl test and argument test and reuses the
   * plain rule, argument rule, update function and name from assign_l_rule.
   */
  val heap_assign_l_rule  = new RuleWrapper("assign left", Set(Maingoaltype), AssignRule.heap_dl_assign_l_test, AssignRule.dl_assign_l_rule, AssignRule.heap_dl_assign_l_arg_test, AssignRule.dl_assign_l_rule_arg, UpdateFunctions.update_assign_l_rule)

  /**
   * Master list, built once when the object initializes and then joined with all_tl_rules,
   * AnnotationRule.all_annotation_rules and WhenRule.all_when_rules. Most entries apply to
   * Maingoaltype, Basicgoaltype or both. Entries marked Unknowngoaltype are "apply given rewrite
   * lemma" and the three DevinforuleWrapper entries: "abbreviate expression", "show info for
   * symbol" and "counterexample". "apply given rewrite lemma" reuses the test and rule of "apply
   * rewrite lemma" but takes its own argument functions. DevinforuleWrapper entries have no
   * update-function argument. The "abbreviate expression" entry's final lambda reorders its
   * arguments to call devinfo.abbrev_expr_rule_arg(seq, info, testres, arg). Names must stay
   * unique within the joined list for get_any_rule lookups.
   */
  val rules0 : List[Anyrule] = List(

  new RuleWrapper("exists right", Set(Maingoaltype, Basicgoaltype), ex_r_test, ex_r_rule, ex_r_test_arg, ex_r_rule_arg, UpdateFunctions.update_ex_r_rule),
  new RuleWrapper("all left", Set(Maingoaltype, Basicgoaltype), all_l_test, all_l_rule, all_l_test_arg, all_l_rule_arg, UpdateFunctions.update_all_l_rule),
  new RuleWrapper("expand left", Set(Maingoaltype), expand_l_test, expand_l_rule,expand_l_test_arg, expand_l_rule_arg, UpdateFunctions.update_expand_l_rule),
  new RuleWrapper("exists left", Set(Maingoaltype, Basicgoaltype), ex_l_test,ex_l_rule, ex_l_test_arg, ex_l_rule_arg, UpdateFunctions.update_ex_l_rule),
  new RuleWrapper("choice left", Set(Maingoaltype), choice_l_test, choice_l_rule, choice_l_test_arg, choice_l_rule_arg, UpdateFunctions.update_unchanged),
  new RuleWrapper("all right", Set(Maingoaltype, Basicgoaltype), all_r_test, all_r_rule, all_r_test_arg, all_r_rule_arg, UpdateFunctions.update_all_r_rule),
  new RuleWrapper("choice right", Set(Maingoaltype), choice_r_test, choice_r_rule , choice_r_test_arg, choice_r_rule_arg, UpdateFunctions.update_choice_r_rule),
  new RuleWrapper("expand right", Set(Maingoaltype), expand_r_test, expand_r_rule, expand_r_test_arg, expand_r_rule_arg, UpdateFunctions.update_expand_r_rule),
  new RuleWrapper("expand tuple", Set(Basicgoaltype,Maingoaltype), ExpandTuple.expand_tuple_test, ExpandTuple.expand_tuple_rule, ExpandTuple.expand_tuple_test_arg,
	  ExpandTuple.expand_tuple_rule_arg, UpdateFunctions.update_unchanged),


  new RuleWrapper("simplifier", Set(Maingoaltype), PLSimplifier.pl_simplify_test, PLSimplifier.pl_simplify_rule, PLSimplifier.pl_simplify_test_arg,
	PLSimplifier.pl_simplify_rule_arg, UpdateFunctions.update_pl_simplify),
  new RuleWrapper("strong simplifier", Set(Maingoaltype), PLSimplifier.strong_pl_simplify_test, PLSimplifier.strong_pl_simplify_rule, 
	PLSimplifier.strong_pl_simplify_test_arg,PLSimplifier.strong_pl_simplify_rule_arg, UpdateFunctions.update_pl_simplify),
  new RuleWrapper("weakening", Set(Maingoaltype, Basicgoaltype), Proprules.weakening_formulas_test, Proprules.weakening_formulas_rule,
	Proprules.weakening_formulas_test_arg, Proprules.weakening_formulas_rule_arg, UpdateFunctions.update_weakening_formulas),
  new RuleWrapper("case distinction", Set(Maingoaltype),Proprules.case_distinction_test,Proprules.case_distinction_rule, 
	Proprules.case_distinction_test_arg, Proprules.case_distinction_rule_arg, UpdateFunctions.update_case_distinction),
  new RuleWrapper("prop simplification",Set(Maingoaltype), Proprules.prop_simplification_test, Proprules.prop_simpl_rule,	
	Proprules.prop_simpl_test_arg, Proprules.prop_simpl_rule_arg,UpdateFunctions.update_prop_simpl), 

  new RuleWrapper("apply induction",Set(Maingoaltype), InductionRule.apply_induction_test, InductionRule.apply_induction_rule,
	InductionRule.apply_induction_test_arg, InductionRule.apply_induction_rule_arg, UpdateFunctions.update_apply_induction_rule),
  new RuleWrapper("induction",Set(Maingoaltype), InductionRule.induction_test, InductionRule.induction_rule,
	InductionRule.induction_test_arg, InductionRule.induction_rule_arg, UpdateFunctions.update_induction_rule),
  new RuleWrapper("apply VD induction",Set(Maingoaltype), VDInduction.apply_vdinduction_test, VDInduction.apply_vdinduction_rule,
	VDInduction.apply_vdinduction_test_arg, VDInduction.apply_vdinduction_rule_arg, UpdateFunctions.update_apply_vdinduction_rule),
  new RuleWrapper("weaken VD induction",Set(Maingoaltype), VDInduction.weaken_vdinduction_test, VDInduction.weaken_vdinduction_rule,
	VDInduction.weaken_vdinduction_test_arg, VDInduction.weaken_vdinduction_rule_arg, UpdateFunctions.update_weaken_vdinduction_rule),
  new RuleWrapper("VD induction",Set(Maingoaltype), VDInduction.vdinduction_test, VDInduction.vdinduction_rule,
	VDInduction.vdinduction_test_arg, VDInduction.vdinduction_rule_arg, UpdateFunctions.update_vdinduction_rule),
  new RuleWrapper("structural induction",Set(Maingoaltype, Basicgoaltype), Structure.structural_induction_test, Structure.structural_induction_rule,
	Structure.structural_induction_test_arg, Structure.structural_induction_rule_arg, UpdateFunctions.update_structural_induction),
  new RuleWrapper("cut formula",Set(Maingoaltype, Basicgoaltype), Proprules.cut_formula_test, Proprules.cut_formula_rule,
	Proprules.cut_formula_test_arg, Proprules.cut_formula_rule_arg, UpdateFunctions.update_cut_formula),
  new RuleWrapper("constructor cut",Set(Maingoaltype, Basicgoaltype), ConstructorCutRule.constructor_cut_test, ConstructorCutRule.constructor_cut_rule,
	ConstructorCutRule.constructor_cut_test_arg, ConstructorCutRule.constructor_cut_rule_arg, UpdateFunctions.update_constructor_cut),
  new RuleWrapper("donot consider",Set(Maingoaltype, Basicgoaltype), Donotconsider.donot_consider_test, Donotconsider.donot_consider_rule,
	Donotconsider.donot_consider_test_arg, Donotconsider.donot_consider_rule_arg, UpdateFunctions.update_donot_consider),
  new RuleWrapper("apply lemma",Set(Maingoaltype, Basicgoaltype), Lemma.apply_lemma_test, Lemma.apply_lemma_rule, Lemma.apply_lemma_test_arg,
	Lemma.apply_lemma_rule_arg, UpdateFunctions.update_apply_lemma),
  new RuleWrapper("apply given rewrite lemma",Set(Unknowngoaltype), Rewritelemma.apply_rewrite_lemma_test, Rewritelemma.apply_rewrite_lemma_rule, Rewritelemma.apply_given_rewrite_lemma_test_arg,
	Rewritelemma.apply_given_rewrite_lemma_rule_arg, UpdateFunctions.update_apply_rewrite_lemma), ApplyGivenProgramLemmaRule,
  new RuleWrapper("apply rewrite lemma",Set(Maingoaltype, Basicgoaltype), Rewritelemma.apply_rewrite_lemma_test, Rewritelemma.apply_rewrite_lemma_rule, Rewritelemma.apply_rewrite_lemma_test_arg,
	Rewritelemma.apply_rewrite_lemma_rule_arg, UpdateFunctions.update_apply_rewrite_lemma),
  new RuleWrapper("unfold",Set(Maingoaltype), PLUnfold.unfold_test, PLUnfold.unfold_rule, PLUnfold.unfold_test_arg,PLUnfold.unfold_rule_arg, UpdateFunctions.update_unfold),
  new RuleWrapper("apply elim lemma",Set(Maingoaltype), ElimRule.apply_elim_test,ElimRule.apply_elim_rule,
	ElimRule.apply_elim_test_arg,ElimRule.apply_elim_rule_arg, UpdateFunctions.update_apply_elim_lemma),

  new RuleWrapper("apply proof lemma",Set(Maingoaltype), Prooflemma.apply_proof_lemma_test, Prooflemma.apply_proof_lemma_rule,
	Prooflemma.apply_proof_lemma_test_arg,Prooflemma.apply_proof_lemma_rule_arg, UpdateFunctions.update_apply_proof_lemma),

  new RuleWrapper("subst equation",Set(Maingoaltype, Basicgoaltype), Equation.subst_equation_rule_test, Equation.subst_equation_rule,
	Equation.subst_equation_rule_arg_test,Equation.subst_equation_rule_arg, UpdateFunctions.update_subst_equation),
  new RuleWrapper("flip equation",Set(Maingoaltype), Equation.flip_equation_rule_test, Equation.flip_equation_rule, 
	Equation.flip_equation_rule_arg_test, Equation.flip_equation_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("tlwhile abstract",Set(Maingoaltype), Whileloop.tlwhile_l_test, Whileloop.tlwhile_l_rule,
	Whileloop.tlwhile_l_test_arg, Whileloop.tlwhile_l_rule_arg, UpdateFunctions.update_tlwhile_l_rule),
  new RuleWrapper("establish invariant",Set(Maingoaltype), Invprecond.establish_inv_test, Invprecond.establish_inv_rule,
	Invprecond.establish_inv_test_arg, Invprecond.establish_inv_rule_arg, UpdateFunctions.update_establish_inv_rule),
  new RuleWrapper("establish precondition",Set(Maingoaltype), Invprecond.establish_precond_test, Invprecond.establish_precond_rule,
	Invprecond.establish_precond_test_arg, Invprecond.establish_precond_rule_arg, UpdateFunctions.update_establish_precond_rule),
  new RuleWrapper("execute always",Set(Maingoaltype), Invprecond.execute_always_test, Invprecond.execute_always_rule,
	Invprecond.execute_always_test_arg,Invprecond.execute_always_rule_arg, UpdateFunctions.update_execute_always_rule),
  new RuleWrapper("execute eventually",Set(Maingoaltype), Invprecond.execute_eventually_test, Invprecond.execute_eventually_rule,
	Invprecond.execute_eventually_test_arg,Invprecond.execute_eventually_rule_arg, UpdateFunctions.update_execute_eventually_rule),
  new RuleWrapper("decompose",Set(Maingoaltype), Decompose.decompose_test, Decompose.decompose_rule, 
	Decompose.decompose_test_arg, Decompose.decompose_rule_arg, UpdateFunctions.update_decompose_rule),
  new RuleWrapper("reduce equation",Set(Maingoaltype), ReduceEquation.reduce_equation_test, ReduceEquation.reduce_equation_rule, 
	ReduceEquation.reduce_equation_test_arg, ReduceEquation.reduce_equation_rule_arg, ReduceEquation.update_reduce_equation_rule),



//propositional rules
  new RuleWrapper("apply axiom",Set(Basicgoaltype), Proprules.apply_axiom_test, Proprules.apply_axiom_rule,
	Proprules.apply_axiom_test_arg, Proprules.apply_axiom_rule_arg,  UpdateFunctions.update_apply_axiom),
  new RuleWrapper("apply spec-axiom",Set(Basicgoaltype), Proprules.apply_spec_axiom_test, Proprules.apply_spec_axiom_rule,
	Proprules.apply_spec_axiom_test_arg, Proprules.apply_spec_axiom_rule_arg, UpdateFunctions.update_apply_spec_axiom),
  new RuleWrapper("axiom", Set(Basicgoaltype), PredRules.axiom_test, PredRules.axiom_rule,
	PredRules.axiom_test_arg, PredRules.axiom_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("false left",Set(Basicgoaltype), PredRules.false_left_test, PredRules.false_left_rule, 
	PredRules.false_left_test_arg, PredRules.false_left_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("true right",Set(Basicgoaltype), PredRules.true_right_test, PredRules.true_right_rule,
	PredRules.true_right_test_arg, PredRules.true_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("reflexivity right",Set(Basicgoaltype), PredRules.refl_right_test, PredRules.refl_right_rule, 
	PredRules.refl_right_test_arg, PredRules.refl_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("conjunction left",Set(Basicgoaltype), PredRules.con_left_test, PredRules.con_left_rule,
	PredRules.con_left_test_arg, PredRules.con_left_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("disjunction left",Set(Basicgoaltype), PredRules.dis_left_test, PredRules.dis_left_rule,
	PredRules.dis_left_test_arg, PredRules.dis_left_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("implication left",Set(Basicgoaltype), PredRules.imp_left_test, PredRules.imp_left_rule,
	PredRules.imp_left_test_arg, PredRules.imp_left_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("equivalence left",Set(Basicgoaltype), PredRules.equiv_left_test, PredRules.equiv_left_rule,
	PredRules.equiv_left_test_arg, PredRules.equiv_left_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("negation left",Set(Basicgoaltype), PredRules.neg_left_test, PredRules.neg_left_rule, 
	PredRules.neg_left_test_arg, PredRules.neg_left_rule_arg, UpdateFunctions.update_any_generic),
  IteSplitLeft,
  new RuleWrapper("conjunction right",Set(Basicgoaltype), PredRules.con_right_test, PredRules.con_right_rule,
	PredRules.con_right_test_arg, PredRules.con_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("disjunction right",Set(Basicgoaltype), PredRules.dis_right_test, PredRules.dis_right_rule,
	PredRules.dis_right_test_arg, PredRules.dis_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("implication right",Set(Basicgoaltype), PredRules.imp_right_test, PredRules.imp_right_rule,
	 PredRules.imp_right_test_arg, PredRules.imp_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("equivalence right",Set(Basicgoaltype), PredRules.equiv_right_test, PredRules.equiv_right_rule, 
	PredRules.equiv_right_test_arg, PredRules.equiv_right_rule_arg, UpdateFunctions.update_any_generic),
  new RuleWrapper("negation right",Set(Basicgoaltype), PredRules.neg_right_test, PredRules.neg_right_rule,	
	PredRules.neg_right_test_arg, PredRules.neg_right_rule_arg, UpdateFunctions.update_any_generic),
  IteSplitRight,
RuleShostak,

// arithmetic prover
  Z3RuleSMT,Z3RuleDebug,Z3RuleQE, CVC4RuleSMT, CVC4RuleDebug, CVC4RuleQE,
new DevinforuleWrapper("abbreviate expression",Set(Unknowngoaltype), abbrev_expr_test, abbrev_expr_rule, 
	abbrev_expr_test_arg, (seq, info, testres, devinfo, arg) => devinfo.abbrev_expr_rule_arg(seq, info, testres, arg)),
new DevinforuleWrapper("show info for symbol",Set(Unknowngoaltype), Statistic.showinfo_test, Statistic.showinfo_rule, 
	Statistic.showinfo_test_arg, Statistic.showinfo_rule_arg),
new DevinforuleWrapper("counterexample",Set(Unknowngoaltype), CounterexampleRule.counterexample_test, CounterexampleRule.counterexample_rule,
	CounterexampleRule.counterexample_test_arg, CounterexampleRule.counterexample_rule_arg),

  AbortLeft,
  AbortRight,
  SkipLeft,
  SkipRight,
  SkipCallRule,
  
  ThrowLeft,
  ThrowRight,
  TryCatchLeft,
  TryCatchRight, 
  
 
AtomicRight, AtomicLeft,



  new RuleWrapper("assert left",Set(Maingoaltype),AssertRule.assert_l_test,AssertRule.assert_l_rule,
                AssertRule.assert_l_test_arg,AssertRule.assert_l_rule_arg,AssertRule.update_assert_r_rule),

  new RuleWrapper("assert right",Set(Maingoaltype), AssertRule.assert_r_test, AssertRule.assert_r_rule,
                AssertRule.assert_r_test_arg, AssertRule.assert_r_rule_arg, AssertRule.update_assert_r_rule),

  new RuleWrapper("split left", Set(Maingoaltype), Split.split_l_test, Split.split_l_rule,
                 Split.split_l_test_arg, Split.split_l_rule_arg, Split.update_split_l_rule),

  new RuleWrapper("split right",Set(Maingoaltype), Split.split_r_test, Split.split_r_rule,
                 Split.split_r_test_arg, Split.split_r_rule_arg, Split.update_split_r_rule),

  new RuleWrapper("call left",Set(Maingoaltype), CallRule.call_left_test, CallRule.call_left_rule,
                CallRule.call_left_test_arg,CallRule.call_left_rule_arg, UpdateFunctions.update_call_left),

  new RuleWrapper("call right",Set(Maingoaltype), CallRule.call_right_test, CallRule.call_right_rule,
                CallRule.call_right_test_arg, CallRule.call_right_rule_arg, UpdateFunctions.update_call_right),

  new RuleWrapper("flatten call left",Set(Maingoaltype), FlattenCall.flatten_call_l_test, FlattenCall.flatten_call_l_rule,
                FlattenCall.flatten_call_l_test_arg, FlattenCall.flatten_call_l_rule_arg, FlattenCall.update_flatten_call_l_rule),

  new RuleWrapper("flatten call right",Set(Maingoaltype), FlattenCall.flatten_call_r_test, FlattenCall.flatten_call_r_rule,
                FlattenCall.flatten_call_r_test_arg,FlattenCall.flatten_call_r_rule_arg, FlattenCall.update_flatten_call_r_rule),

  new RuleWrapper("execute call",Set(Maingoaltype), ContractExecute.execute_call_test, ContractExecute.execute_call_rule,
                ContractExecute.execute_call_arg_test,ContractExecute.execute_call_rule_arg,UpdateFunctions.update_execute_call_rule),

  new RuleWrapper("execute while",Set(Maingoaltype), ExecWhile.exec_while_rule_test, ExecWhile.exec_while_rule,
                 ExecWhile.exec_while_rule_arg_test, ExecWhile.exec_while_rule_arg, UpdateFunctions.update_exec_while_rule),

  new RuleWrapper("contract call left",Set(Maingoaltype), ContractExecute.contract_call_l_test, ContractExecute.contract_call_l_rule,
                ContractExecute.contract_call_l_arg_test, ContractExecute.contract_call_l_rule_arg, UpdateFunctions.update_contract_call_l_rule),

  new RuleWrapper("contract call right", Set(Maingoaltype), ContractExecute.contract_call_r_test, ContractExecute.contract_call_r_rule,
                ContractExecute.contract_call_r_arg_test,ContractExecute.contract_call_r_rule_arg,UpdateFunctions.update_contract_call_r_rule),

  new RuleWrapper("or left", Set(Maingoaltype), ChooseRule.or_l_test, ChooseRule.or_l_rule, 
	ChooseRule.or_l_test_arg, ChooseRule.or_l_rule_arg, UpdateFunctions.update_or_l_rule),

  new RuleWrapper("or right",Set(Maingoaltype), ChooseRule.or_r_test, ChooseRule.or_r_rule, 
	ChooseRule.or_r_test_arg, ChooseRule.or_r_rule_arg, UpdateFunctions.update_or_r_rule),

  new RuleWrapper("or split left", Set(Maingoaltype), ChooseRule.or_split_l_test, ChooseRule.or_split_l_rule, 
	ChooseRule.or_split_l_test_arg, ChooseRule.or_split_l_rule_arg,UpdateFunctions.update_or_l_rule),
  new RuleWrapper("or split right",Set(Maingoaltype),ChooseRule.or_split_r_test, ChooseRule.or_split_r_rule, 
	ChooseRule.or_split_r_test_arg,ChooseRule.or_split_r_rule_arg,UpdateFunctions.update_or_r_rule),

  new RuleWrapper("execute loop",Set(Maingoaltype), ExecWhile.execute_loop_test, ExecWhile.execute_loop_rule, 
                 ExecWhile.execute_loop_arg_test, ExecWhile.execute_loop_rule_arg, UpdateFunctions.update_execute_loop_rule),
  

//omega rules  
  new RuleWrapper("omega right",Set(Maingoaltype), WhileRules.omega_r_test, WhileRules.omega_r_rule,
                WhileRules.omega_r_test_arg, WhileRules.omega_r_rule_arg, UpdateFunctions.update_omega_r_rule),
                
  new RuleWrapper("omega left",Set(Maingoaltype), WhileRules.omega_l_test, WhileRules.omega_l_rule,
                WhileRules.omega_l_test_arg, WhileRules.omega_l_rule_arg, UpdateFunctions.update_omega_l_rule),
  
//trace rules
  new RuleWrapper("trace right",Set(Maingoaltype), Trace.trace_r_test, Trace.trace_r_rule,
                Trace.trace_r_test_arg, Trace.trace_r_rule_arg, UpdateFunctions.update_trace_r_rule),


  new RuleWrapper("trace left",Set(Maingoaltype), Trace.trace_l_test, Trace.trace_l_rule,
                Trace.trace_l_test_arg, Trace.trace_l_rule_arg,UpdateFunctions.update_trace_l_rule),  
  
//loop rules 
  new RuleWrapper("loop right",Set(Maingoaltype), LoopRules.loop_r_test, LoopRules.loop_r_rule,
                LoopRules.loop_r_test_arg, LoopRules.loop_r_rule_arg,LoopRules.update_loop_r_rule),   
                
  new RuleWrapper("loop unwind right",Set(Maingoaltype), LoopRules.loop_unwind_r_test, LoopRules.loop_unwind_r_rule,
                LoopRules.loop_unwind_r_test_arg, LoopRules.loop_unwind_r_rule_arg,LoopRules.update_loop_unwind_r_rule),        
 
  new RuleWrapper("loop exit right",Set(Maingoaltype), LoopRules.loop_exit_r_test, LoopRules.loop_exit_r_rule,
                LoopRules.loop_exit_r_test_arg, LoopRules.loop_exit_r_rule_arg,LoopRules.update_loop_exit_r_rule),        
 
  new RuleWrapper("loop left",Set(Maingoaltype), LoopRules.loop_l_test, LoopRules.loop_l_rule,
                LoopRules.loop_l_test_arg, LoopRules.loop_l_rule_arg,LoopRules.update_loop_l_rule),   
                
  new RuleWrapper("loop unwind left",Set(Maingoaltype), LoopRules.loop_unwind_l_test, LoopRules.loop_unwind_l_rule,
                LoopRules.loop_unwind_l_test_arg, LoopRules.loop_unwind_l_rule_arg,LoopRules.update_loop_unwind_l_rule),        
 
  new RuleWrapper("loop exit left",Set(Maingoaltype), LoopRules.loop_exit_l_test, LoopRules.loop_exit_l_rule,
                LoopRules.loop_exit_l_test_arg, LoopRules.loop_exit_l_rule_arg,LoopRules.update_loop_exit_l_rule),    
 
//proc omega rules
  new RuleWrapper("proc omega left",Set(Maingoaltype), ProcOmega.proc_omega_l_test, ProcOmega.proc_omega_l_rule,
                ProcOmega.proc_omega_l_test_arg, ProcOmega.proc_omega_l_rule_arg,UpdateFunctions.update_proc_omega_l_rule),  
                
  new RuleWrapper("proc omega right",Set(Maingoaltype), ProcOmega.proc_omega_r_test, ProcOmega.proc_omega_r_rule,
                ProcOmega.proc_omega_r_test_arg, ProcOmega.proc_omega_r_rule_arg,UpdateFunctions.update_proc_omega_r_rule),                  
                
//proc fix rules
  new RuleWrapper("proc fix left",Set(Maingoaltype), ProcOmega.proc_fix_l_test, ProcOmega.proc_fix_l_rule,
               ProcOmega.proc_fix_l_test_arg, ProcOmega.proc_fix_l_rule_arg,UpdateFunctions.update_proc_omega_l_rule),
  new RuleWrapper("proc fix right",Set(Maingoaltype), ProcOmega.proc_fix_r_test, ProcOmega.proc_fix_r_rule,
               ProcOmega.proc_fix_r_test_arg, ProcOmega.proc_fix_r_rule_arg,UpdateFunctions.update_proc_omega_r_rule),             


  new RuleWrapper("while fix left",Set(Maingoaltype), ProcOmega.while_fix_l_test, ProcOmega.while_fix_l_rule,
                   ProcOmega.while_fix_l_test_arg, ProcOmega.while_fix_l_rule_arg,UpdateFunctions.update_proc_omega_l_rule),
  new RuleWrapper("while fix right",Set(Maingoaltype), ProcOmega.while_fix_r_test, ProcOmega.while_fix_r_rule,
                   ProcOmega.while_fix_r_test_arg, ProcOmega.while_fix_r_rule_arg,UpdateFunctions.update_proc_omega_r_rule),                 
  

  assign_r_rule,
  assign_l_rule,

//if rules



  new RuleWrapper("if right", Set(Maingoaltype), IfRules.if_r_test, IfRules.if_r_rule,
                   IfRules.if_r_test_arg, IfRules.if_r_rule_arg, IfRules.update_if_r_rule),

  new RuleWrapper("if left", Set(Maingoaltype), IfRules.if_l_test, IfRules.if_l_rule,
                   IfRules.if_l_test_arg, IfRules.if_l_rule_arg, IfRules.update_if_l_rule),


  new RuleWrapper("if positive right",Set(Maingoaltype), IfRules.if_r_pos_test, IfRules.if_r_pos_rule,
                   IfRules.if_r_pos_test_arg, IfRules.if_r_pos_rule_arg, IfRules.update_if_r_pos_rule),

  new RuleWrapper("if positive left", Set(Maingoaltype), IfRules.if_l_pos_test, IfRules.if_l_pos_rule,
                   IfRules.if_l_pos_test_arg, IfRules.if_l_pos_rule_arg, IfRules.update_if_l_pos_rule),


  new RuleWrapper("if negative right",Set(Maingoaltype), IfRules.if_r_neg_test, IfRules.if_r_neg_rule,
                  IfRules.if_r_neg_test_arg, IfRules.if_r_neg_rule_arg, IfRules.update_if_r_neg_rule),

  new RuleWrapper("if negative left", Set(Maingoaltype), IfRules.if_l_neg_test, IfRules.if_l_neg_rule,
                  IfRules.if_l_neg_test_arg, IfRules.if_l_neg_rule_arg, IfRules.update_if_l_neg_rule),



//let rules


  new RuleWrapper("vardecls left",Set(Maingoaltype), always_false_test, LetRule.dl_let_l_rule,
                LetRule.dl_let_l_test_arg, LetRule.dl_let_l_rule_arg, LetRule.update_dl_let_l_rule),

  new RuleWrapper("vardecls right",Set(Maingoaltype), always_false_test, LetRule.dl_let_r_rule,
                LetRule.dl_let_r_test_arg, LetRule.dl_let_r_rule_arg, LetRule.update_dl_let_r_rule),

  new RuleWrapper("let left",Set(Maingoaltype), LetRule.dl_let_l_test, LetRule.dl_let_l_rule,
                LetRule.dl_let_l_test_arg, LetRule.dl_let_l_rule_arg, LetRule.update_dl_let_l_rule),

  new RuleWrapper("let right",Set(Maingoaltype), LetRule.dl_let_r_test, LetRule.dl_let_r_rule,
                LetRule.dl_let_r_test_arg, LetRule.dl_let_r_rule_arg, LetRule.update_dl_let_r_rule),

//choose rules

  new RuleWrapper("choose left",Set(Maingoaltype), ChooseRule.dl_choose_l_test, ChooseRule.dl_choose_l_rule,
                ChooseRule.dl_choose_l_test_arg, ChooseRule.dl_choose_l_rule_arg, ChooseRule.update_dl_choose_l_rule),

  new RuleWrapper("choose right",Set(Maingoaltype), ChooseRule.dl_choose_r_test, ChooseRule.dl_choose_r_rule,
                ChooseRule.dl_choose_r_test_arg, ChooseRule.dl_choose_r_rule_arg, ChooseRule.update_dl_choose_r_rule),


//while rules

  new RuleWrapper("while right",Set(Maingoaltype), WhileRules.dl_while_r_test, WhileRules.dl_while_r_rule,
                WhileRules.dl_while_r_test_arg,WhileRules.dl_while_r_rule_arg,WhileRules.update_dl_while_r_rule),


  new RuleWrapper("while left",Set(Maingoaltype), WhileRules.dl_while_l_test, WhileRules.dl_while_l_rule,
                WhileRules.dl_while_l_test_arg,WhileRules.dl_while_l_rule_arg,WhileRules.update_dl_while_l_rule),

  new RuleWrapper("invariant right",Set(Maingoaltype), WhileRules.inv_r_test, WhileRules.inv_r_rule, WhileRules.inv_r_test_arg,WhileRules.inv_r_rule_arg,
		  UpdateFunctions.update_dl_inv_r_rule),


  new RuleWrapper("while unwind right",Set(Maingoaltype), WhileRules.dl_while_unw_r_test, WhileRules.dl_while_unw_r_rule,
                 WhileRules.dl_while_unw_r_test_arg, WhileRules.dl_while_unw_r_rule_arg,WhileRules.update_dl_while_unw_r_rule),

  new RuleWrapper("while unwind left",Set(Maingoaltype), WhileRules.dl_while_unw_l_test, WhileRules.dl_while_unw_l_rule,
                 WhileRules.dl_while_unw_l_test_arg, WhileRules.dl_while_unw_l_rule_arg,WhileRules.update_dl_while_unw_l_rule),


  new RuleWrapper("while exit right",Set(Maingoaltype), WhileRules.dl_while_exit_r_test, WhileRules.dl_while_exit_r_rule,
                 WhileRules.dl_while_exit_r_test_arg, WhileRules.dl_while_exit_r_rule_arg,WhileRules.update_dl_while_exit_r_rule),

  new RuleWrapper("while exit left",Set(Maingoaltype), WhileRules.dl_while_exit_l_test, WhileRules.dl_while_exit_l_rule,
                 WhileRules.dl_while_exit_l_test_arg, WhileRules.dl_while_exit_l_rule_arg,WhileRules.update_dl_while_exit_l_rule),
RgWeakeningRule 


) ++ 
 all_tl_rules ++ 
AnnotationRule.all_annotation_rules ++
WhenRule.all_when_rules 

 /**
  * A def, so every call builds a fresh list by appending TLToplevel.tl_rulelist to the already
  * computed rules0. rules0 is never rebuilt. Each call costs a copy proportional to the length of
  * rules0. Names from tl_rulelist must not repeat names in rules0, or get_any_rule on this list
  * will assert for the shared name.
  */
 def rules:List[Anyrule] = rules0 ++ TLToplevel.tl_rulelist



}
