/*
 * Implements the temporal-logic "tl assert" rules for the left and right sides of a sequent, which
 * apply when a program formula's leading statement is an Annotated or Labeled3 carrying a cut
 * assertion in scope. tl_assert_pred decides whether a rule applies, the test functions plug it
 * into RuleGenerator, and the rule functions pass modify_tl_assert_fun, fixed to one side, to
 * TLRuleGenerator. modify_tl_assert_fun gathers the in-scope assertions and builds one premise
 * that proves the assertion at that point and one that runs the rest of the program with the
 * assertion assumed. For establish or assume assertions the second premise becomes an ordinary
 * goal, after filterAndSubstFmas rewrites or neutralises side formulas that mention old-state
 * variables.
 */
package kiv.tlrule //Temporal logic rules

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.simplifier.CsimpAssertion
import kiv.util.Basicfuns._
import kiv.util._

import kiv.printer.Prettyprint._

import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult}
import kiv.prog.SpecAssertions._

object AssertRule {

  /**
   * Holds only if the leading statement carries an assertion in scope of the current proof and
   * unit that is a cut assertion; orl is given false as the fallback value.
   */
  def tl_assert_pred(phi: Expr, devinfo: Devinfo): Boolean = {
    orl({
      val stm = phi.leading_stm_phi
      val sysinfo = devinfo.devinfosysinfo
      val assertions = stm match {
        case Annotated(_, _, assertlist, _) => assertlist
        // Labeled statements get their assertions from the specification of the label and
        // procedure, with the label's substitution passed along.
        case Labeled3(label, proc, _, substlist, _) => specassertionsforlabel(label, proc, substlist, devinfo)
        case _ => Nil
      }

      val (asserts, oldstatevars) = AnnotationRule.getAssertionsInScope(sysinfo.proofname, sysinfo.sysunitname.name,
        assertions, false)

      asserts.exists(x => x.anycutassertp)
    }, false)
  }

  def tl_assert_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(tl_assert_pred _)(seq, goalinfo, devinfo, rulearg)

  def tl_assert_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(tl_assert_pred _)(seq, goalinfo, devinfo, rulearg)

  /**
   * Without a rule argument no test result is prepared; applicability comes from the predicate
   * inside gen_rule_right and gen_rule_left.
   */
  def tl_assert_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  def tl_assert_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  /**
   * The side flag false selects the succedent variant of modify_tl_assert_fun; the definedness
   * option is passed through unchanged.
   */
  def tl_assert_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    TLRuleGenerator.gen_tlrule_arg("tl assert right", modify_tl_assert_fun(false),
      GlobalOptions.tlwithdefinedness)(seq, goalinfo, testresult, devinfo, rulearg)

  def tl_assert_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    TLRuleGenerator.gen_tlrule_arg("tl assert left", modify_tl_assert_fun(true),
      GlobalOptions.tlwithdefinedness)(seq, goalinfo, testresult, devinfo, rulearg)

  def tl_assert_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl assert right", tl_assert_pred _, tl_assert_r_rule_arg _)(seq, goalinfo, testresult, devinfo)

  def tl_assert_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl assert left", tl_assert_pred _, tl_assert_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

  def modify_tl_assert_fun(leftp: Boolean)
                          (phi: Expr, restseq: Seq, rotgoalinfo: Goalinfo, devinfo: Devinfo): TlRuleResult = {
    // Left-side formulas must be Varprogexpr, right-side formulas must not be.
    assert(phi.varprogexprp && leftp || !phi.varprogexprp && !leftp)

    val sysinfo = devinfo.devinfosysinfo
    val firststm = phi.leading_stm_phi

    val (assertion0, assumption, establish, seloptprog, usedcsimpassertions) = firststm match {
      case Annotated(_, _, assertlist, progopt) => {
        val (asserts, oldstatevars) = AnnotationRule.getAssertionsInScope(sysinfo.proofname, sysinfo.sysunitname.name,
          assertlist, false)
        // Only the head of the scoped list is checked, so a list whose first entry is not a cut
        // assertion is rejected even if later entries are.
        if (asserts.isEmpty || !asserts.head.anycutassertp)
          throw Usererror("Illegal Annotated with no assertion in scope in modify_tl_assert_fun")

        // Assume-style assertions become the assumption; the others are the formula to prove, each
        // joined into one conjunction.
        val (assumes, cuts) = asserts.partition(_.anyassumeassertp)
        val asserted = FormulaFct.mk_t_f_conjunction(cuts.map(_.cutfma))
        val assumed = FormulaFct.mk_t_f_conjunction(assumes.map(_.cutfma))

        // An establish or assume assertion switches the rule to the single ordinary goal built in
        // the establish branch.
        val est = asserts exists (s => s.establishassertp || s.assumeassertp)

        if (progopt.nonEmpty && !progopt.get.progp)
          throw Typeerror("General PExpr in Annotated not supported in AssertRule")

        (asserted, assumed, est, progopt, Nil)
      }
      case Labeled3(label, proc, _, substlist, progopt) => {
        val allassertions = specassertionsforlabel(label, proc, substlist, devinfo)
        val (asserts0, _) = AnnotationRule.getAssertionsInScope(sysinfo.proofname, sysinfo.sysunitname.name,
          allassertions, false)
        if (asserts0.isEmpty || !asserts0.head.anycutassertp)
          throw Usererror("Illegal Labeled with no assertion in scope in modify_tl_assert_fun")

        // The label's substitution is applied to the proof formulas, while the CsimpAssertion
        // records below keep the unsubstituted formulas of asserts0.
        val asserts = asserts0.map(_.subst_assertion(substlist.suvarlist,substlist.sutermlist,true,false))
        val (assumes, cuts) = asserts.partition(_.anyassumeassertp)
        val asserted = FormulaFct.mk_t_f_conjunction(cuts.map(_.cutfma))
        val assumed = FormulaFct.mk_t_f_conjunction(assumes.map(_.cutfma))

        val est = asserts exists (s => s.establishassertp || s.assumeassertp)

        val simpasserts = asserts0.map(a => CsimpAssertion(label, proc, a.cutfma))
        if (progopt.nonEmpty && !progopt.get.progp)
          throw Typeerror("General PExpr in Labeled not supported in AssertRule")

        (asserted, assumed, est, progopt, simpasserts)
      }
      case _ => throw Usererror("Illegal first statement in modify_tl_assert_fun")
    }
    // The leading annotated or labeled statement is replaced by its optional inner program, and
    // the remaining program is flattened into a list of sequential statements.
    val stmts = phi.repl_leading_stm_phi(seloptprog, true).prog.flatten_comp

    val assertion =
      // On the right side, for WPFmap or RGFmap formulas the assertion may also hold by an
      // exception: the first exception that is not an op exception, or whose op is false_rop,
      // supplies a disjunct; otherwise the disjunct is false.
      if (leftp || (!phi.WPFmap && !phi.RGFmap)) assertion0
      else {
        //add exceptions to post condition
        val falseexc = phi.exceptions.find(e => !e.opexceptionp || e.asInstanceOf[OpExceptionSpecification].op == GlobalSig.false_rop)
        val exceptionpred = if (falseexc.isDefined) falseexc.get.fma else GlobalSig.false_op
        FormulaFct.mk_t_f_dis(assertion0, exceptionpred)
      }
    // Flag for the assertion premise: set only when the assertion is not unprimedplfmap and the
    // rest program is empty or starts with Skip, Abort or Parasg1.
    val stepassertprem = !assertion.unprimedplfmap && (stmts.isEmpty || stmts.head == Skip || stmts.head == Abort ||
      stmts.head.isInstanceOf[Parasg1])

    val (assertfma:Expr, assertprogfma:Expr) = phi match {
      case Varprogexpr(vl,_) => {
        val progfma = Varprogexpr(vl,ProgFct.mk_comp_2(stmts))
        // Left side: the assertion premise is the negated assertion, and the continuation assumes
        // assumption and assertion alongside the remaining program.
        if (assertion.unprimedplfmap)
          (assertion.neg_fma, FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(assumption:Expr, assertion), progfma))
        else {
          // program prefix up to and including the first statement that takes a step
          def reduceToFirstStep(stmts: List[PExpr]) = {
            // For statements [a, b, c] where b is the first that can step, the index is 1 and the
            // prefix a;b is kept; with no stepping statement the whole list is used.
            val stepindex = stmts.indexWhere(_.prog_stepsp.trup)
            if (stepindex == -1) ProgFct.mk_comp_2(stmts)
            else ProgFct.mk_comp_2(stmts.take(stepindex+1))
          }
          (FormulaFct.mk_t_f_con(Varprogexpr(vl, reduceToFirstStep(stmts)), assertion.neg_fma),
           FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(assumption, assertion), progfma))
        }
      }
      case fma: RGFma => {
        val progfma = fma.RGFma_noeqcheck(fma.vl, fma.rely, fma.guar, fma.inv, fma.optrun, ProgFct.mk_comp_2(stmts),
          fma.fma, fma.exceptions)
        // Negated invariant conjuncts are added via their inner formula, the rest directly;
        // conjuncts already present in the rest sequent are dropped before being conjoined with
        // the assertion.
        val (inv0suc, inv0ant) = fma.inv.split_conjunction.partition(_.negp)
        val redinv0ant = inv0ant.filterNot(x => restseq.ant.contains(x))
        val redinv0suc = inv0suc.filterNot(x => restseq.suc.contains(x.fma))
        val assertion1 = FormulaFct.mkrawconjunction(assertion:: redinv0ant ::: redinv0suc )
        if (assertion1.unprimedplfmap)
          (assertion1,
           FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(assumption:Expr, assertion1), progfma))
        else{
          // program prefix up to and including the first statement that takes a step
          def reduceToFirstStep(stmts: List[PExpr]) = {
            val stepindex = stmts.indexWhere(_.prog_stepsp.trup)
            if (stepindex == -1) ProgFct.mk_comp_2(stmts)
            else ProgFct.mk_comp_2(stmts.take(stepindex+1))
          }
          (FormulaFct.mk_t_f_imp(Varprogexpr(fma.vl, reduceToFirstStep(stmts)),Exprfuns.mkcon(assertion1, Exprfuns.mkneg(Laststep))),
            FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(assumption:Expr, assertion1), progfma))
        }
      }
      case _ => throw Usererror(lformat("unsupported formula ~A in modify_tl_assert_fun", phi))
    }

    val assertprem = TLPremise(assertfma:Expr,stepassertprem,false)

    if (establish) {
      /**
       * Proof rule for establishing assertions. This rule turns left and right rules, resp.,
       * into a single (normal, non-temporal) proof goal. For all equations in the antecedent of the sequent
       * containing old-state-variables on one side and none on the other side, the side with
       * old-state-variables is replaced by the other one. It is the user's obligation to prove
       * assertfma (the first premise).*/
      devinfo.devinfosysinfo.sysoptions
      // Old-state variables come from the goal's heuristic info (empty if absent); those free in
      // the continuation formula are kept out of the elimination below.
      val oldstatevars0 = orl(rotgoalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
      val relevantOldStateVars = Primitive.detintersection_eq(oldstatevars0, assertprogfma.free)
      //oldstatevars = oldstatevars0 - free(assertprogfma)
      val oldstatevars = Primitive.detdifference_eq(oldstatevars0, relevantOldStateVars)

      val restant = restseq.ant
      val restsuc = restseq.suc
      var repllist = List[(Expr, Expr, Expr)]()
      // An equation whose one side is free of old-state variables and whose other side is not
      // yields a replacement of the old-state side; with both or neither side free it is ignored.
      for (psi <- restant) {
        if (psi.eqp) {
          val vs1 = psi.term1.vars
          val vs2 = psi.term2.vars
          val leftOk = Primitive.disjoint_eq(vs1, oldstatevars)
          val rightOk = Primitive.disjoint_eq(vs2, oldstatevars)
          if (leftOk && !rightOk) {
            // Prepending reverses the antecedent order, and the foldRight in filterAndSubstFmas
            // applies the last list entry first, so equations are used in antecedent order.
            repllist ::= (psi, psi.term2, psi.term1) //replace psi.term2 by psi.term1
          }
          if (rightOk && !leftOk) {
            repllist ::= (psi, psi.term1, psi.term2) //replace psi.term1 by psi.term2
          }
        }
      }

      val newrestant = filterAndSubstFmas(restant, repllist, true, oldstatevars)
      val newrestsuc = filterAndSubstFmas(restsuc, repllist, false, oldstatevars)

      // The continuation goes to the succedent for the right rule and to the antecedent for the
      // left rule.
      val progpremise = if (!leftp)
        Seq(newrestant, List(assertprogfma) ::: newrestsuc)
      else
        Seq(List(assertprogfma) ::: newrestant, newrestsuc)

    // One temporal premise for the assertion plus one ordinary premise, reusing the rotated goal
    // info.
    new TlRuleResult(List(assertprem), usedcsimpassertions, List((progpremise, rotgoalinfo)))

    } else {
      // Without establishing, both the assertion and the continuation remain temporal premises.
      val prem1 = TLPremise(assertprogfma:Expr,false,false)
      new TlRuleResult(List(assertprem, prem1), usedcsimpassertions)
    }
  }

  //the substitution eqsubsts is applied to the formulas with old state vars;
  //those that still contain old state vars afterwards are replaced by a neutral formula
  private def filterAndSubstFmas(fmas: List[Expr], eqsubsts: List[(Expr, Expr, Expr)], antp: Boolean,
                                 oldStateVars: List[Xov]): List[Expr] = {
    // True in the antecedent and false in the succedent add no information, so replacing a formula
    // by them only weakens the goal.
    val neutralExpr: InstOp = if (antp) GlobalSig.true_op else GlobalSig.false_op
    var dropped = List[Expr]()
    val res = fmas map (phi =>
      if (!phi.plfmap || Primitive.disjoint_eq(phi.vars, oldStateVars)) phi
      else {
        val newphi = eqsubsts.foldRight(phi)({ case ((psi, t1, t2), phi0) =>
          // The equation that produced a substitution is not rewritten by itself; the reference
          // check matches it only while no earlier substitution has changed it.
          if (phi0 eq psi) phi0
          else t1 match {
            // A variable is replaced with subst_expr; any other term is replaced outside programs
            // by subst_term_not_in_prog.
            case x:Xov => phi0.subst_expr(List(x), List(t2), true, false)
            case _ =>
              phi0.subst_term_not_in_prog(t1, t2, Simpllist.null_acilist)._1
          }
        })
        val newphiOldVars = Primitive.detintersection_eq(newphi.free, oldStateVars)
        // If old-state variables remain free after substitution, the formula is replaced by the
        // neutral one.
        if (newphiOldVars.isEmpty) newphi
        else {dropped ::= newphi; neutralExpr}
      })
    res
  }
}
