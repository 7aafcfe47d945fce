/*
 * Implements the split rules for program formulas on both sides of a sequent: a formula is
 * rewritten to run only its leading statement, and that statement's effect is carried through
 * fresh copies of the assigned variables into the renamed postcondition and exception formulas.
 * The tests and rule functions find eligible formulas with split_l_test_phi. The rules pass
 * modify_dl_split_fun, fixed to one side, to RuleGenerator.gen_rule_arg_nosplit, and the updates
 * use the generic update.
 */
package kiv.rule

import kiv.util.Basicfuns._
import kiv.proof._
import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.signature.{DefNewSig, GlobalSig}

object Split {

  /**
   * Returns the 1-based position of the first antecedent diamond accepted by split_l_test_phi, so
   * index 0 gives Fmapos(Leftloc, 1); if there is none it calls fail.
   */
  def get_first_split_left(fmas: List[Expr]): Fmapos = {
    val res = fmas.indexWhere(phi => phi.diap && split_l_test_phi(phi))
    if (res == -1) fail
    else Fmapos(Leftloc, res + 1)
  }

  // a box with postcondition true and default exceptions is only accepted if its leading statement
  // is the whole unit-typed program or the single assigned term
  def split_r_test_phi(phi: Expr) : Boolean =
    // Only a true postcondition with default box exceptions goes on to the leading-statement check
    // below.
    phi.WPFmap && (!(phi.fma.truep && phi.exceptions == ExceptionSpecification.default_box) || {
      val lstm = phi.prog.leading_stm
      // A unit-typed statement must be the whole program; otherwise the program must be a single
      // assignment whose term is that statement.
      if (lstm.typ == GlobalSig.unit_type) phi.prog.leading_stm == phi.prog
      else phi.prog.parasgp && phi.prog.assignlist1.length == 1 && phi.prog.assignlist1.head.asgp &&
        phi.prog.assignlist1.head.term == lstm
    })

  // a diamond is rejected if its postcondition only determines values for the assigned variables
  def split_l_test_phi(phi: Expr) : Boolean =
    phi.WPFmap && (!phi.diap || phi.prog.compp ||
      orl (() => {
        val x_eq_x0 =
          // Picks the formula for the one possible exit: the normal postcondition, or, when that
          // is false, the first exception's formula if there are exactly two specs, or the default
          // exception's formula if all the others are false.
          if (phi.exceptions == ExceptionSpecification.default_dia) phi.fma
          else if (phi.fma.falsep && phi.exceptions.length == 2) phi.exceptions.head.fma
          else if (phi.fma.falsep && !phi.exceptions.last.opexceptionp && phi.exceptions.init.forall(_.fma.falsep))
            phi.exceptions.last.fma
          else fail
        FormulaFct.get_values_for_vars(phi.prog.asgvars, x_eq_x0, Nil)
        false
      }, () => true))

  /*********************************************************************
* Rule split                                                         *
*********************************************************************/
  def modify_dl_split_fun(leftp: Boolean) (phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
  {
    val theFma = phi.split_leadingstm
    val leadingProg = theFma.prog
    val gamma = restseq.ant
    val delta = restseq.suc
    // newSeq is used only to collect variables, so the fresh names also avoid those in theFma.
    val newSeq = TreeConstrs.mkseq(theFma :: gamma, delta)
    val seqvars = newSeq.vars
    val seqavars = seqvars
    val asgVars = leadingProg.asgvars
    // Example: if the leading statement assigns x, asgVars = [x] and newAsgVars is one fresh
    // variable, say x0.
    val newAsgVars = DefNewSig.new_xov_list(asgVars, seqvars, seqavars, true)
    val newPhi = theFma.fma.replace(asgVars, newAsgVars, false)
    val newExceptions = theFma.exceptions.map(x => x.repl_exc(asgVars, newAsgVars, false))
    // The default branch below casts every spec except the last to OpExceptionSpecification.
    assert(newExceptions.init.forall(_.opexceptionp))
    val exceptionCases = newExceptions map {
      // Example: op E with formula ψ gives <leadingProg>(false; E: x = x0, default: false) ∧
      // ψ[x0/x].
      case OpExceptionSpecification(op, fma) =>
        val rexpr = fma.replace(asgVars, newAsgVars, false)
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, GlobalSig.false_op, List(OpExceptionSpecification(op, Exprfuns.mk_con_equation(asgVars, newAsgVars)), DefaultExceptionSpecification(GlobalSig.false_op))), rexpr)
      case DefaultExceptionSpecification(fma) =>
        val rexpr = fma.replace(asgVars, newAsgVars, false)
        val forbiddenExcs = newExceptions.init.map(x => OpExceptionSpecification(x.asInstanceOf[OpExceptionSpecification].op, GlobalSig.false_op))
        // All named exceptions are forbidden, and only the default one records the final values.
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, GlobalSig.false_op, forbiddenExcs :+ DefaultExceptionSpecification(Exprfuns.mk_con_equation(asgVars, newAsgVars))), rexpr)
    }
    if (leftp) {
      val regularCase = FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, Exprfuns.mk_con_equation(asgVars, newAsgVars), ExceptionSpecification.default_dia), newPhi)
      // Diamonds yield the normal case plus one case per exception; boxes are preceded by the
      // negated Sdiae termination formula; other formulas have each case conjoined with phi.
      if (phi.diap) regularCase :: exceptionCases
      else if (phi.boxp) {
        val terminationGoal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        FormulaFct.mk_t_f_neg(terminationGoal) :: regularCase :: exceptionCases}
      else (regularCase :: exceptionCases) map (x => FormulaFct.mk_t_f_con(phi, x))
    }
    else {
      // The normal case becomes an implication and the exception cases are negated; the Sdiae
      // termination formula comes first for every kind except boxes.
      val regularCase = FormulaFct.mk_t_f_imp(ExprConstrs.mkdia(leadingProg, Exprfuns.mk_con_equation(asgVars, newAsgVars), ExceptionSpecification.default_dia), newPhi)
      val negatedExceptionCases = exceptionCases.map(x => FormulaFct.mk_t_f_neg(x))
      if (phi.diap) {
        val termination_goal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        termination_goal :: regularCase :: negatedExceptionCases
      } else if (phi.boxp) {
        regularCase :: negatedExceptionCases
      } else {
        val termination_goal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        termination_goal :: regularCase :: negatedExceptionCases
      }
    }
  }

  /*********************************************************************
* Rule split right                                                   *
*********************************************************************/

  def split_r_test[A, B] (seq: Seq, goalinfo: A, devinfo: B): Testresult =
    // Uses split_l_test_phi, the same predicate split_r_rule searches with.
    if (seq.suc.exists(split_l_test_phi)) Oktestres else Notestres

  def split_r_test_arg (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // Without an argument, the first succedent formula is tested only if goalinfo marks a
    // succedent main formula; a failing select_fpos counts as not applicable.
    if (arg.emptyargp && goalinfo.sucmainfmano != 0 && split_l_test_phi(seq.suc.head) ||
      (arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
        orl (() => split_l_test_phi (seq.select_fpos (arg.thefmapos)),()=>false) )) Oktestres
    else Notestres

  def split_r_rule_arg (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) =
    RuleGenerator.gen_rule_arg_nosplit(Rightloc,"split right", modify_dl_split_fun(false)) (seq, goalinfo, testres, devinfo, arg)

  def split_r_rule (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) =
  {
    val pos = RuleIO.get_position(seq.suc, "split right", split_l_test_phi)
    val the_pos = Fmapos(Rightloc, pos)
    split_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  /*********************************************************************
* Rule split left                                                    *
*********************************************************************/
  
  def split_l_test[A, B] (seq: Seq, goalinfo: A, devinfo: B): Testresult =
    if (seq.ant.exists(split_l_test_phi)) Oktestres else Notestres

  def split_l_test_arg (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // Mirror of split_r_test_arg for the antecedent.
    if (arg.emptyargp && goalinfo.antmainfmano != 0 && split_l_test_phi(seq.ant.head) ||
      (arg.fmaposargp  && arg.thefmapos.theloc.leftlocp &&
        orl (() => split_l_test_phi (seq.select_fpos (arg.thefmapos)),()=>false) )) Oktestres
    else Notestres

  def split_l_rule_arg (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc,"split left", modify_dl_split_fun(true)) (seq, goalinfo, testres, devinfo, arg)

  def split_l_rule (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) =
  {
    val pos = RuleIO.get_position(seq.ant, "split left", split_l_test_phi)
    val the_pos = Fmapos(Leftloc, pos)
    split_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  /**
   * Both updates just delegate to generic_update_fun.
   */
  def update_split_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg) =
     RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
  def update_split_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg) =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

}
