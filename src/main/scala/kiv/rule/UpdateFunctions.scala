/*
 * Maps a rule's result tree, the goal's info and the rule's rest argument to one goal info per
 * premise, in premise order. The core is premise_info, which matches each premise formula against
 * the conclusion by equality, reuses the old formula info on a match and numbers unmatched
 * formulas from the goal's maxfmaiden upward. update_with_lemma_goals lays lemma goal infos taken
 * from the rest argument over the first premises. The induction, mark and quantifier functions
 * post-process its result or the generic one, and the many per-rule functions only choose one of
 * these paths.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.heuristic.Lquantinfo
import kiv.util.Basicfuns
import kiv.kivstate.{Indhypinfo, Noethindhypinfo, Structindhypinfo, Vdindhypinfo}
import kiv.proof._
import kiv.proofreuse.Fmaidentifier

/**
 * Update functions of the rules: from the result tree of a rule, the goal info of the goal it was
 * applied to and the rule's rest argument, they compute the goal infos of the premises, in the
 * order of the premises.
 *
 * All of them start from update_any_generic: a formula of a premise that occurs in the
 * conclusion keeps its formula info, a new formula gets a fresh identifier; the induction
 * hypothesis is carried over. Lemma goals named by the rest argument are the
 * first premises of the tree.
 */
object UpdateFunctions {

  /* ------------------------- generic update ------------------------- */

  private def fmainfos_for(fmas : List[Expr], oldfmas : List[Expr], oldinfos : List[Fmainfo0],
                           antp : Boolean, maxid : Int) : (List[Fmainfo0], Int) =
    // Folds left to right, prepending to acc, so the list is reversed at the end; max is the next
    // unused identifier and grows by one for each formula without a match.
    fmas.foldLeft((List[Fmainfo0](), maxid)) { case ((acc, max), fma) =>
      // indexOf uses equality and returns the first match, so two equal premise formulas both get
      // the info of the first equal conclusion formula; -1 means no match.
      val idx = oldfmas.indexOf(fma)
      // The upper bound also covers an info list shorter than the formula list; such formulas get
      // fresh infos. Example: conclusion A, B with infos iA, iB, premise B, C and maxid 7 give iB
      // and a default info with new_fmaid(7), and 8 as the new maximum.
      if (0 <= idx && idx < oldinfos.length) (oldinfos(idx) :: acc, max)
      else (Fmainfo.default_fmainfo(antp).setFmaid(Fmaidentifier.new_fmaid(max)) :: acc, max + 1)
    } match { case (infos, max) => (infos.reverse, max) }

  /**
   * Goal info of one premise prem of a step from concl, for the goal with info info.
   */
  def premise_info(concl : Seq, prem : Seq, info : Goalinfo, no : Int) : Goalinfo = {
    // The antecedent is numbered first and the succedent continues from max1, so both sides draw
    // from one counter; the final count becomes the premise's maxfmaiden.
    val (antinfos, max1) = fmainfos_for(prem.ant, concl.ant, info.antfmainfos, true, info.maxfmaiden)
    val (sucinfos, max2) = fmainfos_for(prem.suc, concl.suc, info.sucfmainfos, false, max1)
    // the induction hypothesis (the last antecedent formula of the goal) stays only if the premise
    // keeps it
    val indhyps =
      // indhypp and a nonempty antecedent are both checked before last, which would throw on an
      // empty list.
      if (info.indhypp && concl.ant.nonEmpty && prem.ant.contains(concl.ant.last)) info.indhypinfos
      else Nil
    // All other fields, such as goal type and local heuristic infos, are copied from the goal's
    // info; no is the 1-based premise number.
    info.setAntfmainfos(antinfos).setSucfmainfos(sucinfos).setMaxfmaiden(max2).
      setIndhypinfos(indhyps).setFromrule(no)
  }

  /**
   * The rest argument is ignored; the result has exactly one info per premise. Each premise starts
   * counting from the same info, so fresh identifiers in different premises may coincide.
   */
  def update_any_generic(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = {
    val concl = tree.concl_2
    tree.prems.zipWithIndex.map { case (prem, i) => premise_info(concl, prem, info, i + 1) }
  }

  /**
   * For rules whose premises hold the same formulas as the goal: every premise keeps the info.
   */
  def update_unchanged(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    // Delegates to the generic update, so a formula a premise does not share with the conclusion
    // still gets a fresh info.
    update_any_generic(tree, info, restarg)

  /* ------------------------- lemma goals ------------------------- */

  /**
   * The infos of the lemma goals a rule reports in its rest argument.
   */
  def lemma_infos_of_restarg(restarg : Rulerestarg) : List[Goalinfo] = {
    // A spec lemma info is the default goal info with Speclemmagoaltype and the given type info.
    def speclem(gti : Goaltypeinfo) : Goalinfo =
      Goalinfo.default_goalinfo.setGoaltype(Speclemmagoaltype).setGoaltypeinfo(gti)
    // The tests are tried in this order and the first that holds decides; a spec lemma, when
    // present, comes after the listed infos.
    if (restarg.ginfosspeclemrestargp) restarg.theginfosrestarg :+ speclem(restarg.thespeclemrestarg)
    else if (restarg.ginfosrestargp || restarg.ginfosfmaposrestargp || restarg.plunfoldrestargp) restarg.theginfosrestarg
    else if (restarg.lemrestargp) List(Goalinfo.lemma_goalinfo(restarg.thelemrest))
    else if (restarg.prooflemrestargp)
      // A proof lemma goal records the lemma's path as its type info.
      List(Goalinfo.default_goalinfo.setGoaltype(Lemmagoaltype).setGoaltypeinfo(Prooflemmagoaltypeinfo(restarg.thelempath)))
    else if (restarg.speclemrestargp) List(speclem(restarg.thespeclemrestarg))
    else if (restarg.namesrestargp) restarg.thenamesrestarg.map(Goalinfo.lemma_goalinfo)
    else if (restarg.namesspeclemrestargp)
      // The named lemmas come first, one info per name, then the spec lemma.
      restarg.thenamesrestarg.map(Goalinfo.lemma_goalinfo) :+ speclem(restarg.thespeclemrestarg)
    else if (restarg.restarglistp) restarg.therestarglist.flatMap(lemma_infos_of_restarg)
    else Nil
  }

  /**
   * Generic update where the first premises are the lemma goals named by the rest argument.
   */
  def update_with_lemma_goals(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = {
    // The generic infos supply the formula infos of every premise, lemma goals included.
    val infos = update_any_generic(tree, info, restarg)
    // take keeps the lemma infos from outnumbering the premises; with no lemma rest argument the
    // list is empty and the result equals the generic one. Example: two lemma infos and three
    // premises make premises 1 and 2 lemma goals and leave premise 3 with its generic info.
    val lemmainfos = lemma_infos_of_restarg(restarg).take(infos.length)
    // zip pairs the n-th lemma info with the n-th premise, so the lemma goals must be the leading
    // premises of the tree.
    lemmainfos.zip(infos).map { case (linfo, ginfo) =>
      // A lemma goal keeps its own goal type and type info but takes the formula infos, identifier
      // maximum and premise number of its premise; it gets no induction hypothesis and inherits
      // the goal's local heuristic infos.
      linfo.setAntfmainfos(ginfo.antfmainfos).setSucfmainfos(ginfo.sucfmainfos).setMaxfmaiden(ginfo.maxfmaiden).
        setFromrule(ginfo.fromrule).
        setIndhypinfos(Nil).setLocalheuinfos(info.localheuinfos)
    } ::: infos.drop(lemmainfos.length)
  }

  /**
   * The lemma, axiom, simplifier, unfold, constructor cut and propositional simplification rules
   * all share update_with_lemma_goals; which lemma goals they get depends only on the kind of rest
   * argument they return.
   */
  def update_apply_lemma(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_rewrite_lemma(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_program_lemma(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_elim_lemma(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_proof_lemma(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_axiom(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_apply_spec_axiom(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_pl_simplify(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_unfold(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_constructor_cut(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)
  def update_prop_simpl(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg)

  /* ------------------------- induction ------------------------- */

  private def indhyp_candidatep(fma : Expr) : Boolean = fma.allp || fma.impp || fma.conp

  /**
   * Premises that end with a new hypothesis formula get an induction hypothesis of kind ihinfo;
   * their antecedent counts as main formulas.
   */
  def update_new_indhyp(ihinfo : Indhypinfo)(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = {
    // Infos whose goal type is not Maingoaltype, such as the Speclemmagoaltype and Lemmagoaltype
    // infos built above, are kept as they are.
    val concl = tree.concl_2
    // Infos and premises are paired by position; both lists have one entry per premise.
    update_with_lemma_goals(tree, info, restarg).zip(tree.prems).map { case (ginfo, prem) =>
      // The hypothesis must be the last antecedent formula, absent from the conclusion, and a
      // quantifier, implication or conjunction; a premise that only keeps goal formulas gets no
      // new hypothesis.
      if (ginfo.goaltype == Maingoaltype && prem.ant.nonEmpty && !concl.ant.contains(prem.ant.last) &&
          indhyp_candidatep(prem.ant.last))
        // Replaces any hypothesis carried over with the single kind ihinfo and marks it unused, so
        // update_apply_induction_rule can later set the flag.
        ginfo.setIndhypinfos(List(ihinfo)).setAppliedindhypp(false)
      else ginfo
    }
  }

  /**
   * The induction and procedure omega rules differ only in the hypothesis kind; the procedure
   * omega rules use the same Noethindhypinfo kind as the plain induction rule.
   */
  def update_induction_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_new_indhyp(Noethindhypinfo)(tree, info, restarg)
  def update_structural_induction(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_new_indhyp(Structindhypinfo)(tree, info, restarg)
  def update_vdinduction_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_new_indhyp(Vdindhypinfo)(tree, info, restarg)
  def update_proc_omega_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_new_indhyp(Noethindhypinfo)(tree, info, restarg)
  def update_proc_omega_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_new_indhyp(Noethindhypinfo)(tree, info, restarg)

  /**
   * After applying the induction hypothesis the goal records that it was used.
   */
  def update_apply_induction_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    // Every premise, lemma goals included, is marked as having used the hypothesis.
    update_with_lemma_goals(tree, info, restarg).map(_.setAppliedindhypp(true))
  def update_apply_vdinduction_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    update_with_lemma_goals(tree, info, restarg).map(_.setAppliedindhypp(true))
  def update_weaken_vdinduction_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    // Weakening leaves the applied flag alone; the hypothesis survives only in premises that still
    // contain the goal's last antecedent formula.
    update_any_generic(tree, info, restarg)

  /* ------------------------- marks ------------------------- */

  def update_donot_consider(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] =
    // Every premise gets the do-not-consider mark, whatever formulas it has.
    update_any_generic(tree, info, restarg).map(_.setDonotconsiderp(true))

  /* ------------------------- rules with generic premises ------------------------- */

  /**
   * Records the instance used by all left / exists right in the goal's "quantinst" info, so it is
   * not offered again.
   */
  def update_quant_inst(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = {
    // The generic infos are computed first; the instance record is added on top of them.
    val infos = update_any_generic(tree, info, restarg)
    // Only a quantifier instance that is not a program instance is recorded; any other rest
    // argument leaves the generic infos.
    if (!restarg.quantrestargp || restarg.thequantrestarg.quantprogp) infos
    else {
      // The formula is taken from the conclusion at the position in the rest argument, so the
      // record is keyed by the formula before instantiation.
      val fma = tree.concl_2.select_fpos(restarg.thefmaposrestarg)
      val terms = restarg.thequantrestarg.thequanttermlist
      infos.map { ginfo =>
        // orl falls back to an empty record when reading the quantinst info fails.
        val old = Basicfuns.orl(ginfo.get_goal_heuristic_info("quantinst").thelquantinfo, Nil)
        // The term lists already used for the same formula, or Nil on its first instance.
        val used = old.find(_._1 == fma).map(_._2).getOrElse(Nil)
        // A term list already recorded is not added twice.
        val entry = (fma, if (used.contains(terms)) used else terms :: used)
        // The formula's entry moves to the front and entries of other formulas are kept. Example:
        // record (f, [[a]]), (g, [[b]]) and terms [c] for f give (f, [[c], [a]]), (g, [[b]]).
        ginfo.set_goal_heuristic_info("quantinst", Lquantinfo(entry :: old.filterNot(_._1 == fma)))
      }
    }
  }

  /**
   * Only exists right and all left record instances; exists left and all right use the plain
   * generic update.
   */
  def update_ex_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_quant_inst(tree, info, restarg)
  def update_all_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_quant_inst(tree, info, restarg)
  def update_ex_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_all_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  /**
   * These rules keep formula infos by equality only and create no lemma goals or new hypotheses.
   */
  def update_expand_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_expand_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_choice_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_weakening_formulas(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_case_distinction(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_cut_formula(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_subst_equation(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_tlwhile_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_establish_inv_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_establish_precond_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_execute_always_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_execute_eventually_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  /**
   * Decompose is the only rule in this group whose rest argument can turn leading premises into
   * lemma goals.
   */
  def update_decompose_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_with_lemma_goals(tree, info, restarg)
  def update_call_left(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_call_right(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_execute_call_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_exec_while_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_contract_call_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_contract_call_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_or_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_or_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_execute_loop_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_omega_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_omega_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_trace_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  def update_trace_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
  /**
   * The assignment rules go through RuleGenerator.generic_update_fun instead of
   * update_any_generic.
   */
  def update_assign_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_assign_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_dl_inv_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = update_any_generic(tree, info, restarg)
}
