/*
 * Builds the entries of the context menu that appears for a selected formula, formula list or
 * expression in a proof goal, each entry a label paired with an action that yields a new Devinfo.
 * cmenu_topfma merges several sub-rules: rule tests picked from a basic or an advanced table,
 * temporal-logic rules, equation, elimination and unfold entries, and rewrite entries. Rewrite
 * entries are computed by ctxt_rewrite_select_f, grouped per specification, and split into pages
 * that end in a "N more ..." entry which rebuilds the next page when chosen. ContextSysteminfo
 * supplies the table lookup for candidate rewrite lemmas and the list of lemma names that must not
 * be used.
 */
package kiv.command

import kiv.command.ContextFct._
import kiv.expr.Expr
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.rule._
import kiv.tlrule.{AssertRule, AtomicCall, AtomicLemma, AtomicRule, AwaitRule, DLtoRG, ExtractVars, IparRules, LTL, PorRule, PstarRule, SkipAbort, ThrowTry}
import kiv.simplifier.RewriteLemmaEntry
import kiv.spec.{DefEq, DefOp, SplitSpec}
import kiv.tl.{TLToplevel, Tlrule}
import kiv.util.Basicfuns._
import kiv.util.Primitive.detunion
import kiv.util.{GlobalOptions, ListFct, Typeerror}

object Context {

   /**
    * Every entry is a literal string, so a rule renamed in the tables below has to be renamed here
    * too to stay in step; "let left", for example, is in the advanced table but not here.
    */
   val ctxt_dontasklist = List("all left","all right", "exists left", "exists right",
                       "case distinction",
                       "call left", "call right", "assign left", "assign right",
                       "if left", "if right", "if positive left", "if positive right",
                       "if negative left", "if negative right",
                       "while left", "while right", "loop left", "loop right", "omega left", "omega right","trace left", "trace right",
                       "while unwind left", "while unwind right", "while exit left", "while exit right",
                       "loop unwind left", "loop unwind right", "loop exit left", "loop exit right",
                       "abort left", "abort right", "skip left", "skip right",
                       "vardecls left", "vardecls right",
                       "proc omega left", "proc omega right",
                       "expand left", "expand right", "choice left",
                       "or right", "or left", "choose right", "choose left",
                       "false left", "true right", "negation left", "negation right",
                       "conjunction left", "conjunction right", "disjunction left",
                       "disjunction right", "implication left", "implication right",
                       "equivalence left", "equivalence right", "reflexivity right", "flatten call right", "flatten call left"
                       )

  /**
   * Pairs a menu name with the rule's argument test, which takes the goal sequent, goal info, dev
   * info and rule argument. Being a def, the list is rebuilt on each call; entries using .name
   * take their label from the rule object itself.
   */
  def ctxt_topfma_advanced_list : List[(String, (Seq, Goalinfo, Devinfo, Rulearg) => Testresult)] =
    List(("call left", CallRule.call_left_test_arg _),
      ("call right", CallRule.call_right_test_arg _),
      ("assign left", AssignRule.dl_assign_l_arg_test _),
      ("assign right", AssignRule.dl_assign_r_arg_test _),
      ("if right", IfRules.if_r_test_arg _),
      ("if left", IfRules.if_l_test_arg _),
      ("if positive right", IfRules.if_r_pos_test_arg _),
      ("if positive left", IfRules.if_l_pos_test_arg _),
      ("if negative right", IfRules.if_r_neg_test_arg _),
      ("if negative left", IfRules.if_l_neg_test_arg _),
      ("while right", WhileRules.dl_while_r_test_arg _),
      ("while left", WhileRules.dl_while_l_test_arg _),
      ("invariant right", WhileRules.inv_r_context_test_arg _),
      ("loop right", LoopRules.loop_r_test_arg _),
      ("loop left", LoopRules.loop_l_test_arg _),
      ("omega right", WhileRules.omega_r_test_arg _),
      ("omega left", WhileRules.omega_l_test_arg _),
      ("trace right", Trace.trace_r_test_arg _),
      ("trace left", Trace.trace_l_test_arg _),
      ("while unwind right", WhileRules.dl_while_unw_r_test_arg _),
      ("while unwind left", WhileRules.dl_while_unw_l_test_arg _),
      ("while exit right", WhileRules.dl_while_exit_r_test_arg _),
      ("while exit left", WhileRules.dl_while_exit_l_test_arg _),
      ("loop unwind right", LoopRules.loop_unwind_r_test_arg _),
      ("loop unwind left", LoopRules.loop_unwind_l_test_arg _),
      ("loop exit right", LoopRules.loop_exit_r_test_arg _),
      ("loop exit left", LoopRules.loop_exit_l_test_arg _),
      ("or right", ChooseRule.or_r_test_arg _),
      ("or left", ChooseRule.or_l_test_arg _),
      ("or split right", ChooseRule.or_split_r_test_arg _),
      ("or split left", ChooseRule.or_split_l_test_arg _),
      ("when right", WhenRightRule.checkArguments _),
      ("when left", WhenLeftRule.checkArguments _),
      ("flatten call right", FlattenCall.flatten_call_r_test_arg _),
      ("flatten call left", FlattenCall.flatten_call_l_test_arg _),
      ("when split right", WhenSplitRightRule.checkArguments _),
      ("when split left", WhenSplitLeftRule.checkArguments _),
      ("skip call", SkipCallRule.checkArguments _),
      ("choose right", ChooseRule.dl_choose_r_test_arg _),
      ("choose left", ChooseRule.dl_choose_l_test_arg _),
      ("all left", Quants.all_l_test_arg _),
      ("exists right", Quants.ex_r_test_arg _),
      ("all right", Quants.all_r_test_arg _),
      ("exists left", Quants.ex_l_test_arg _),
      (AbortLeft.name, AbortLeft.checkArguments _),
      (AbortRight.name, AbortRight.checkArguments _),
      (SkipLeft.name, SkipLeft.checkArguments _),
      (SkipRight.name, SkipRight.checkArguments _),
      ("let left", LetRule.dl_let_l_test_arg _),
      ("let right", LetRule.dl_let_r_test_arg _),
      ("case distinction", Proprules.case_distinction_test_arg _),
      ("expand left", Quants.expand_l_test_arg _),
      ("expand right", Quants.expand_r_test_arg _),
      ("choice left", Quants.choice_l_test_arg _),
      ("choice right", Quants.choice_r_test_arg _),
      ("reduce equation", ReduceEquation.reduce_equation_test_arg _),
      (AtomicLeft.name, AtomicLeft.checkArguments _),
      (AtomicRight.name, AtomicRight.checkArguments _),
      (ThrowLeft.name, ThrowLeft.checkArguments _),
      (ThrowRight.name, ThrowRight.checkArguments _),
      (TryCatchLeft.name, TryCatchLeft.checkArguments _),
      (TryCatchRight.name, TryCatchRight.checkArguments _),
      ("weakening", Proprules.weakening_formulas_context_test_arg _),
      ("always right", LTL.always_r_test_arg _),
      ("always left", LTL.always_l_test_arg _),
      ("eventually right", LTL.eventually_r_test_arg _),
      ("eventually left", LTL.eventually_l_test_arg _),
      ("until right", LTL.until_r_test_arg _),
      ("until left", LTL.until_l_test_arg _),
      ("unless right", LTL.unless_r_test_arg _),
      ("unless left", LTL.unless_l_test_arg _),
      ("sustains right", LTL.sustains_r_test_arg _),
      ("sustains left", LTL.sustains_l_test_arg _),
      ("tl call right", kiv.tlrule.CallRule.tl_call_r_test_arg _),
      ("tl call left", kiv.tlrule.CallRule.tl_call_l_test_arg _),
      ("tl atomic call", AtomicCall.tl_atomic_call_test_arg _),
      ("tl apply atomic lemma", AtomicLemma.tl_apply_atomic_lemma_test_arg _),
      ("tl ipar right", IparRules.tl_ipar_r_test_arg _),
      ("tl ipar left", IparRules.tl_ipar_l_test_arg _),
      ("tl ipar split right", IparRules.tl_ipar_split_r_test_arg _),
      ("tl ipar split left", IparRules.tl_ipar_split_l_test_arg _),
      ("tl nfipar right", IparRules.tl_nfipar_r_test_arg _),
      ("tl nfipar left", IparRules.tl_nfipar_l_test_arg _),
      ("tl nfipar split right", IparRules.tl_nfipar_split_r_test_arg _),
      ("tl nfipar split left", IparRules.tl_nfipar_split_l_test_arg _),
      ("tl await right", AwaitRule.tl_await_r_test_arg _),
      ("tl await left", AwaitRule.tl_await_l_test_arg _),
      ("tl atomic right", AtomicRule.tl_atomic_r_test_arg _),
      ("tl atomic left", AtomicRule.tl_atomic_l_test_arg _),
      ("tl assert right", AssertRule.tl_assert_r_test_arg _),
      ("tl assert left", AssertRule.tl_assert_l_test_arg _),
      ("tl while* right", kiv.tlrule.WhileRules.tl_itlwhile_r_test_arg _),
      ("tl while* left", kiv.tlrule.WhileRules.tl_itlwhile_l_test_arg _),
      ("tl while* unwind right", kiv.tlrule.WhileRules.tl_itlwhile_unw_r_test_arg _),
      ("tl while* unwind left", kiv.tlrule.WhileRules.tl_itlwhile_unw_l_test_arg _),
      ("tl while* exit right", kiv.tlrule.WhileRules.tl_itlwhile_exit_r_test_arg _),
      ("tl while* exit left", kiv.tlrule.WhileRules.tl_itlwhile_exit_l_test_arg _),
      ("tl while right", kiv.tlrule.WhileRules.tl_while_r_test_arg _),
      ("tl while left", kiv.tlrule.WhileRules.tl_while_l_test_arg _),
      ("tl while unwind right", kiv.tlrule.WhileRules.tl_while_unw_r_test_arg _),
      ("tl while unwind left", kiv.tlrule.WhileRules.tl_while_unw_l_test_arg _),
      ("tl while exit right", kiv.tlrule.WhileRules.tl_while_exit_r_test_arg _),
      ("tl while exit left", kiv.tlrule.WhileRules.tl_while_exit_l_test_arg _),
      ("tl if* right", kiv.tlrule.IfRules.tl_itlif_r_test_arg _),
      ("tl if* left", kiv.tlrule.IfRules.tl_itlif_l_test_arg _),
      ("tl if* positive right", kiv.tlrule.IfRules.tl_itlif_pos_r_test_arg _),
      ("tl if* positive left", kiv.tlrule.IfRules.tl_itlif_pos_l_test_arg _),
      ("tl if* negative right", kiv.tlrule.IfRules.tl_itlif_neg_r_test_arg _),
      ("tl if* negative left", kiv.tlrule.IfRules.tl_itlif_neg_l_test_arg _),
      ("tl or* split right", PorRule.tl_itlpor_split_r_test_arg _),
      ("tl or* split left", PorRule.tl_itlpor_split_l_test_arg _),
      ("tl or* right", PorRule.tl_itlpor_r_test_arg _),
      ("tl or* left", PorRule.tl_itlpor_l_test_arg _),
      ("tl or split right", PorRule.tl_por_split_r_test_arg _),
      ("tl or split left", PorRule.tl_por_split_l_test_arg _),
      ("tl or right", PorRule.tl_por_r_test_arg _),
      ("tl or left", PorRule.tl_por_l_test_arg _),
      ("tl if right", kiv.tlrule.IfRules.tl_if_r_test_arg _),
      ("tl if left", kiv.tlrule.IfRules.tl_if_l_test_arg _),
      ("tl if positive right", kiv.tlrule.IfRules.tl_if_pos_r_test_arg _),
      ("tl if positive left", kiv.tlrule.IfRules.tl_if_pos_l_test_arg _),
      ("tl if negative right", kiv.tlrule.IfRules.tl_if_neg_r_test_arg _),
      ("tl if negative left", kiv.tlrule.IfRules.tl_if_neg_l_test_arg _),
      ("tl let* right", kiv.tlrule.LetRule.tl_itllet_r_test_arg _),
      ("tl let* left", kiv.tlrule.LetRule.tl_itllet_l_test_arg _),
      ("tl let right", kiv.tlrule.LetRule.tl_let_r_test_arg _),
      ("tl let left", kiv.tlrule.LetRule.tl_let_l_test_arg _),
      ("tl pstar right", PstarRule.tl_pstar_r_test_arg _),
      ("tl pstar left", PstarRule.tl_pstar_l_test_arg _),
      ("tl choose* right", kiv.tlrule.ChooseRule.tl_itlchoose_r_test_arg _),
      ("tl choose* left", kiv.tlrule.ChooseRule.tl_itlchoose_l_test_arg _),
      ("tl choose right", kiv.tlrule.ChooseRule.tl_choose_r_test_arg _),
      ("tl choose left", kiv.tlrule.ChooseRule.tl_choose_l_test_arg _),
      ("tl assign right", kiv.tlrule.AssignRule.tl_assign_r_test_arg _),
      ("tl assign left", kiv.tlrule.AssignRule.tl_assign_l_test_arg _),
      ("tl skip right", SkipAbort.tl_skip_r_test_arg _),
      ("tl skip left", SkipAbort.tl_skip_l_test_arg _),
      ("tl abort right", SkipAbort.tl_abort_r_test_arg _),
      ("tl abort left", SkipAbort.tl_abort_l_test_arg _),
      ("tl throw right", ThrowTry.tl_throw_r_test_arg _),
      ("tl throw left", ThrowTry.tl_throw_l_test_arg _),
      ("tl try right", ThrowTry.tl_try_r_test_arg _),
      ("tl try left", ThrowTry.tl_try_l_test_arg _),
      ("extract vars", ExtractVars.extractvars_test_arg _),
      ("annotation left", AnnotationRule.annotation_l_test_arg _),
      ("annotation right", AnnotationRule.annotation_r_test_arg _),
      ("DL to RG", DLtoRG.DLtoRG_test_context_arg _)
    )

   // Both limits are 40: this one is the page size for the entries of one oversized specification
   // group, the next one is the running-total limit used by count_context_rewrite_entries.
   val group_entries_in_one_spec = 40
   val enter_more_when_more_than = 40

   // Only propositional, quantifier, reflexivity and if-then-else split rules; this table replaces
   // the advanced one when the usebasicrulesp option is set.
   def ctxt_topfma_basic_list : List[(String, (Seq, Goalinfo, Devinfo, Rulearg) => Testresult)] =
      List(("all left", Quants.all_l_test_arg _),
      ("exists right", Quants.ex_r_test_arg _),
      ("all right", Quants.all_r_test_arg _),
      ("exists left", Quants.ex_l_test_arg _),
      ("false left", PredRules.false_left_test_arg _),
      ("true right", PredRules.true_right_test_arg _),
      ("reflexivity right", PredRules.refl_right_test_arg _),
      ("conjunction left", PredRules.con_left_test_arg _),
      ("disjunction left", PredRules.dis_left_test_arg _),
      ("implication left", PredRules.imp_left_test_arg _),
      ("equivalence left", PredRules.equiv_left_test_arg _),
      ("negation left", PredRules.neg_left_test_arg _),
      (IteSplitLeft.name, IteSplitLeft.checkArguments _),
      ("conjunction right", PredRules.con_right_test_arg _),
      ("disjunction right", PredRules.dis_right_test_arg _),
      ("implication right", PredRules.imp_right_test_arg _),
      ("equivalence right", PredRules.equiv_right_test_arg _),
      ("negation right", PredRules.neg_right_test_arg _),
      (IteSplitRight.name, IteSplitRight.checkArguments _)
      )

   // Reads usebasicrulesp on each call, converts each table entry with shortkivrule2crule,
   // flattens the chosen table, and adapts the result to a single formula position argument.
   def crule_topfma = crule_convert2fmaposarg(crule_if((seq, ginfo, devinfo, arg) => devinfo.devinfosysinfo.sysoptions.usebasicrulesp,
    crule_flatten(ctxt_topfma_basic_list.map(shortkivrule2crule)),
    crule_flatten(ctxt_topfma_advanced_list.map(shortkivrule2crule))))

    // Rules offered when several formulas are selected; the basic variant is empty, so with
    // usebasicrulesp set these tables contribute no entry.
    def ctxt_topfmas_advanced_list : List[(String, (Seq, Goalinfo, Devinfo, Rulearg) => Testresult)] =
      List(("weakening", Proprules.weakening_formulas_test_arg _))
    def ctxt_topfmas_basic_list : List[(String, (Seq, Goalinfo, Devinfo, Rulearg) => Testresult)] =
      List()

    // Same pattern as crule_topfma, but the result is adapted to a list of formula positions
    // instead of a single one.
    def crule_topfmas = crule_convert2fmaposlistarg(crule_if((seq, ginfo, devinfo, arg) => devinfo.devinfosysinfo.sysoptions.usebasicrulesp,
      crule_flatten(ctxt_topfmas_basic_list.map(shortkivrule2crule)),
      crule_flatten(ctxt_topfmas_advanced_list.map(shortkivrule2crule))))

      // Offers the temporal-logic context rule only when the goal passes tl_dynp_seq.
      // GlobalOptions.tlwithdefinedness is read on every call, so the exception-aware or plain
      // variant follows the option at menu time.
      def crule_tl(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : List[(String, () => Devinfo)] =
        { val tl_ctxtrule : Tlrule[List[Seq], List[Seq]] =
            if(GlobalOptions.tlwithdefinedness) TLToplevel.tl_exc_ctxtrule
            else TLToplevel.tl_noexc_ctxtrule
           csubrule_when((seq, ginfo, devinfo, arg) => seq.tl_dynp_seq,
                          crule_convert2tlarg(tlrule2crule(tl_ctxtrule)))(seq, ginfo, devinfo, x1)
        }

    // count_context_rewrite_entries returns how many leading groups go on a page. It adds group
    // lengths to the running total n, and the group that first pushes the total above 40 is still
    // counted. Example with n = 5 and groups of 20, 10, 30: 25 and 35 stay within 40, 65 exceeds
    // it, so the result is 3 and all 65 entries are shown. An empty list gives 0; a non-empty one
    // gives at least 1.
    def group_spec_when_more_entries = 40
    //nr of lines shown before the "more" commmand.
    def count_context_rewrite_entries[A] (n : Int, bagentries : List[List[A]]) : Int =
      { if(bagentries.isEmpty) 0 else
        { if (n + bagentries.head.length > enter_more_when_more_than) 1
          else 1 + count_context_rewrite_entries(n + bagentries.head.length, bagentries.tail) }
      }

    // Fixes the three selection flags in a closure; the lemma selection itself happens in
    // ctxt_rewrite_select_f.
    def crule_rewrite_subset(use_reverted_rulesp : Boolean, use_lowprio_rulesp : Boolean, use_boring_rulesp : Boolean) : (Seq, Goalinfo, Devinfo, Ctxtarg) => List[(String, () => Devinfo)] =
      ((seq, ginfo, devinfo, arg) => ctxt_rewrite_select_f(seq, ginfo, devinfo, use_reverted_rulesp, use_lowprio_rulesp, use_boring_rulesp, arg))

    // Standard rewrite lemmas: not reverted, no low-priority ones, no boring ones.
    def crule_rewrite_std(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : List[(String, () => Devinfo)] =
      crule_rewrite_subset(false, false, false)(seq, ginfo, devinfo, x1)
    // Adds only the boring flag.
    def crule_rewrite_boring(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : List[(String, () => Devinfo)] =
      crule_rewrite_subset(false, false, true)(seq, ginfo, devinfo, x1)
    // Adds only the low-priority flag.
    def crule_rewrite_lowprio(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : List[(String, () => Devinfo)] =
      crule_rewrite_subset(false, true, false)(seq, ginfo, devinfo, x1)

    // Reverted lemmas with the other two flags off.
    def crule_rewrite_reverted_std(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      crule_rewrite_subset(true, false, false)(seq, ginfo, devinfo, x1)
    // Passes true for all three flags, so low-priority lemmas are included along with reverted and
    // boring ones.
    def crule_rewrite_reverted_boring(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      crule_rewrite_subset(true, true, true)(seq, ginfo, devinfo, x1)

    // Places the full reverted selection under a single heading entry instead of listing it
    // directly.
    def crule_defer_rewrite_reverted(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      crule_defer("### display reverted rules ###", crule_rewrite_reverted_boring)(seq, ginfo, devinfo, x1)

    // Places the low-priority selection under its own heading entry.
    def crule_defer_rewrite_lowprio(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      crule_defer("### display rules with norw flag ###", crule_rewrite_lowprio)(seq, ginfo, devinfo, x1)

    // Both branches defer the same boring selection; only the heading differs. The predicate is
    // the antp polarity used in ctxt_rewrite_select_f. Example: a ∨ ¬b on the left is not negative
    // (not every disjunct is a negation), so the predicate is true and the heading reads "to
    // true"; ¬a on the left yields false and the heading reads "to false".
    def crule_defer_rewrite_boring(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      csubrule_if((seq, ginfo, devinfo, arg) =>
                   { val fpos = carg_fpos(arg)
                     val leftp = fpos.theloc.leftlocp
                     val phi = seq.get_fma_from_fmapos(fpos)
                     // A disjunction counts as negative only if every one of its disjuncts is a
                     // negation.
                     val isnegp = phi.negp || (phi.disp && phi.split_disjunction.forall(_.negp == true))
                     if(leftp) !isnegp else isnegp
                   },
                  crule_defer("### display rules rewriting to true ###", crule_rewrite_boring),
                  crule_defer("### display rules rewriting to false ###", crule_rewrite_boring)
                 )(seq, ginfo, devinfo, x1)

    // Lists all five selections directly, with no deferred headings, wrapped in crule_cache_xprs.
    def crule_rewrite_all(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns = crule_cache_xprs(
     csubrule_flatten(
       List[CtxtSubfun](crule_rewrite_std,
            crule_rewrite_lowprio,
            crule_rewrite_reverted_std,
            crule_rewrite_boring,
            crule_rewrite_reverted_boring)))(seq, ginfo, devinfo, x1)

    // Keeps the menu short: low-priority, reverted and boring lemmas appear behind heading
    // entries, and only the standard selection is listed directly.
    def crule_rewrite_short(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns = crule_cache_xprs(
     csubrule_flatten(
       List[CtxtSubfun](crule_defer_rewrite_lowprio,
            crule_defer_rewrite_reverted,
            crule_defer_rewrite_boring,
            crule_rewrite_std)))(seq, ginfo, devinfo, x1)

    // contextshowallrulesp picks the full listing over the short one each time the menu is built.
    def crule_rewrite(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, x1 : Ctxtarg) : NamedCtxtapplyfuns =
      csubrule_if((seq, ginfo, devinfo, arg) => devinfo.devinfosysinfo.sysoptions.contextshowallrulesp,
                   crule_rewrite_all,
                   crule_rewrite_short)(seq, ginfo, devinfo, x1)

   // Sub-rules for a single selected formula or expression, combined in the order listed.
   def cmenu_topfma() : (Seq, Goalinfo, Devinfo, Ctxtarg) => NamedCtxtapplyfuns = csubrule_flatten(List[CtxtSubfun](
      crule_topfma,
      crule_tl,
      Equation.subst_equation_rule_test_context _,
      crule_showinfo_xpr,
      crule_abbreviate_xpr,
      ElimRule.crule_apply_elim_lemma_test_context _,
      crule_rewrite,
      crule_unfold,
      Equation.flip_equation_rule_test_context _
      ))
    // With several formulas selected, only the multi-formula rule table contributes.
    def cmenu_topfmas : CtxtSubfun = crule_topfmas

   // The option here enables the entry when true, unlike crule_showinfo_xpr, whose option
   // suppresses its entry when true. Only the first component of the pair from carg_xpr is used.
   def crule_abbreviate_xpr(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns =
     { if(!devinfo.devinfosysinfo.sysoptions.contextaddabbrevcommandp) fail else
       { val xpr = carg_xpr(seq, arg)._1
         List(("### Abbreviate expression ###",
               () => ckivrule_app(devinfo, "abbreviate expression", Fmaarg(xpr), Oktestres)))
       }
     }

   // Offered unless contextdontaddshowinfocommandp is set; the selected expression becomes the
   // rule's formula argument.
   def crule_showinfo_xpr(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns =
     { if(devinfo.devinfosysinfo.sysoptions.contextdontaddshowinfocommandp) fail else
       { val xpr = carg_xpr(seq, arg)._1
         List(("### show info for symbol ###",
               () => ckivrule_app(devinfo, "show info for symbol", Fmaarg(xpr), Oktestres)))
       }
     }

   // Yields at most one entry, and none when the expression does not split into an operator and
   // arguments or when the unfold table has no entry for that operator and argument count.
   def crule_unfold(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns =
     {  val xprandpath = carg_xpr(seq, arg)
        val xpr = xprandpath._1
        // The return inside the fallback leaves crule_unfold itself with Nil when opargs fails.
        val (dop, args) = orl(() => SplitSpec.opargs(xpr), { return Nil })
        val rank = args.length
        val sysinfo = devinfo.devinfosysinfo
        val unfoldtable = sysinfo.sysdatas.unfoldlemmas
        // The table key is the operator together with the number of arguments, so the same
        // operator at a different arity has its own entry.
        val ufentry = unfoldtable.getOrElse((dop, rank), return Nil)
        //No entry if the only unfold lemma has a constant on its left side
        //or an operator applied to distinct variables.
        if(ufentry.lemmanames.length == 1)
          { val sysinfo = devinfo.devinfosysinfo
            // An empty spec name means the lemma lies in the current lemma base; otherwise the
            // base comes from the named specification and instance.
            val bas = if(ufentry.specname == "") devinfo.devinfobase else sysinfo.sysdatas.speclemmabases.get_speclemmabase(ufentry.specname, ufentry.instname)
            val lemmaname = ufentry.lemmanames.head
            // A missing lemma raises Typeerror and does not give an empty menu.
            val lem = orl(() => bas.theseqlemmas.get_lemma(lemmaname).thelemma,
                         { throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. Cannot find unfold lemma.")) })
            // The left side of the rewrite equation taken from the lemma's first succedent
            // formula.
            val lhs = lem.suc.head.rw_left
            if(lhs.opp) return Nil
            // Distinctness compares the argument list with its distinct copy: f(x, y) gives no
            // entry, while f(x, x) still does.
            if(lhs.app && lhs.fct.opp && lhs.termlist.forall(_.xovp) && lhs.termlist == lhs.termlist.distinct)
              return Nil
             }
         val forbidden = sysinfo.rw_forbidden_lemmas(devinfo.devinfobase)
         // An equality operator prints as "=::" followed by its type; other operators print as the
         // operator itself, giving labels like "unfold f".
         val ppdop = dop match { case dop: DefOp => Prettyprint.xpp(dop.op)
                                 case DefEq(ty) => "=::" + Prettyprint.xpp(ty) }
         List(("unfold "+ppdop,
               () => ckivrule_app(devinfo, "unfold", Termarg(xpr), Oktestres)))
     }

    // The second test implies the first. Example with how_manyp = 40: 50 entries exceed 45, so the
    // page holds 40 entries plus "10 more ..."; 44 entries do not, so all 44 are shown.
    def mk_more_context_rewrite_entries (seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, entries : List[(String, () => Devinfo)], how_manyp : Int, arg : Ctxtarg) : List[(String, () => Devinfo)] =
      {  if(entries.length > how_manyp && entries.length > 5+how_manyp)
          //Do not show "... more" if only 5 or less entries would remain.
         {
         val (entries1, entries2) = entries.splitAt(how_manyp)
         // The shown count is the remaining number, and choosing the entry builds the next page
         // from the sequent, goal and dev info current at that moment.
         val entries3 = List((Prettyprint.lformat("~A more ...", entries.length - how_manyp),
           () => crule_apply((applyseq, apply_ginfo, applydevinfo, applyarg) =>
             mk_more_context_rewrite_entries(applyseq, apply_ginfo, applydevinfo, entries2, how_manyp, applyarg),
             seq, ginfo, devinfo, arg, Nil)
         ))
         // Each page lists its entries in the order of the incoming list. The remainder handed to
         // the next page keeps that order.
         val new_entries = entries1 ::: entries3
         new_entries
      } else entries }

    // Pages whole groups, never splitting one, with the first page's running total starting at
    // init_entries. Example with init 5 and groups of 20, 30, 10: the first page holds the first
    // two groups (50 entries) plus "10 more ..."; that next page starts at 0 and shows the last
    // group without another more entry. Each page takes at least one group, so the paging ends.
    def mk_more_context_rewrite_entries2 (seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, bagentries : List[List[(String, () => Devinfo)]], init_entries : Int, arg : Ctxtarg) : List[(String, () => Devinfo)] =
      {  var index = count_context_rewrite_entries(init_entries, bagentries)
         val group1 = bagentries.take(index).flatten
         val rest = bagentries.drop(index)
         val restlen = rest.map(_.length).sum
        if (rest == List()) group1
         else {
          val entry =
            (Prettyprint.lformat("~A more ...", restlen),
               () => crule_apply((applyseq, apply_ginfo, applydevinfo, applyarg) =>
                 mk_more_context_rewrite_entries2(applyseq, apply_ginfo, applydevinfo, rest, 0, applyarg),
                 seq, ginfo, devinfo, arg, Nil)
            )
          group1 :+ entry
        }
       }

    // Each lemma tuple becomes an entry through ctxt_rewrite_entry. A group above 40 entries
    // collapses into one heading showing the specification name, or "<current>" when the name is
    // empty, and the count. Choosing it lists the entries 40 per page. lems.head is reached only
    // when there are more than 40 entries, so it is never empty there.
    def create_context_rewrite_bag(seq: Seq, ginfo: Goalinfo, devinfo: Devinfo, lems: List[(String, String, String, Rulearg)], arg : Ctxtarg) : NamedCtxtapplyfuns =
      { def entryfct(lem : (String, String, String, Rulearg)) : (String, () => Devinfo) =
        devinfo.ctxt_rewrite_entry(lem)
        val entries = lems.map(entryfct)
        if(entries.length > group_spec_when_more_entries)
          List[(String, () => Devinfo)](
             (Prettyprint.lformat("### => Specification ~A => (show ~A rewrite theorems) ###",
               lems.head._2 match { case "" => "<current>"
                                    case e => e }, entries.length),
              () => crule_apply((applyseq, apply_ginfo, applydevinfo, applyarg) =>
                 mk_more_context_rewrite_entries(applyseq, apply_ginfo, applydevinfo, entries, group_entries_in_one_spec, applyarg),
                 seq, ginfo, devinfo, arg, Nil)
             ))
        else entries
      }

    //Collects the rewrite lemmas applicable to the selected expression,
    //grouped by specification.
    def ctxt_rewrite_select_f(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, use_reverted_rulesp : Boolean, use_lowprio_rulesp : Boolean, use_boring_rulesp : Boolean, arg : Ctxtarg) =
        { val xpr = carg_xpr(seq, arg)._1
          val sysinfo = devinfo.devinfosysinfo
          val lems = sysinfo.rw_hashed_lemmas(xpr)
          val rg_call_lems = devinfo.rw_rg_lemmas_for_rg_or_dl_call(xpr)
          val rg_call_forall_lems = devinfo.rw_rg_lemmas_for_rg_or_dl_call_forall(xpr)
          // Stops early only when all three lemma sources are empty and the expression is not a
          // tuple equation; a tuple equation continues even with no lemmas.
          if(lems == List() && rg_call_lems ==List() && rg_call_forall_lems == List() && !xpr.is_tupleeq) fail else
          { val bad_lems  = sysinfo.rw_forbidden_lemmas(devinfo.devinfobase)
            val fpos = carg_fpos(arg)
            val leftp = fpos.theloc.leftlocp
            val phi = seq.get_fma_from_fmapos(fpos)
            val isnegp = phi.negp || (phi.disp && phi.split_disjunction.forall(_.negp == true))
            // The antecedent flag: true for a non-negative formula on the left or a negative one
            // on the right, matching the logic in crule_defer_rewrite_boring.
            val antp = if(leftp) !isnegp else isnegp
            // Hashed and call lemmas are merged with detunion before the forall lemmas are
            // appended. Names from rw_forbidden_lemmas are passed along as excluded.
            var sellems = Rewritelemma.test_context_lemmas(detunion(lems, rg_call_lems) ++ rg_call_forall_lems, carg_xprs(seq, arg),
                                              antp, bad_lems, use_reverted_rulesp, use_lowprio_rulesp, use_boring_rulesp, carg_shiftp(arg), sysinfo)
            //bagify-groups the elements by specification.
            var baglems = ListFct.bagify[(String, String, String, Rulearg)]((x,y) => x._2 == y._2, sellems)
            // Each specification group is sorted by the tuple's first string in ascending order;
            // the order of the groups themselves is left as bagify produced it.
            baglems = baglems.map(_.sortWith((x, y) => x._1 < y._1))
            val bagentries = baglems.map(create_context_rewrite_bag(seq, ginfo, devinfo, _, arg))
            val lines = bagentries.flatten
            // The first page starts its running total at 5 instead of 0.
            mk_more_context_rewrite_entries2(seq, ginfo, devinfo, bagentries, 5, arg)
          }
        }
}

/**
 * The self type lets only a Systeminfo mix this in, which gives access to proofname,
 * trans_users_of and sysdatas.
 */
trait ContextSysteminfo {
   self : Systeminfo =>

   /**
    * Returns the current proof's lemma, every lemma that transitively uses it, and, when
    * allowonlyprovedlemmasp is set, the lemmas all_trans_unproved reports for the base. Excluding
    * the lemma and its users keeps a proof from rewriting with itself through a chain of uses.
    */
   def rw_forbidden_lemmas (base : Lemmabase) : List[String] =
     { val cur_lem = self.proofname
       val used_by_lems = self.trans_users_of(cur_lem)
       val onlyprovedp = sysoptions.allowonlyprovedlemmasp
       val unproved_lems = if(onlyprovedp) self.all_trans_unproved(base) else List[String]()
       cur_lem :: used_by_lems ::: unproved_lems
     }

   /**
    * Looks up the rewrite lemma table with the expression's hash key; a missing key gives an empty
    * list, and the orl fallback also gives an empty list when computing the key or the lookup
    * fails.
    */
   def rw_hashed_lemmas (xpr : Expr) : List[RewriteLemmaEntry] =
     orl(() => { var entry = xpr.rw_hash_entry2
                 val htable = self.sysdatas.rewritelemmas
                 htable.getOrElse(entry, List()) },
    () => List())

}
