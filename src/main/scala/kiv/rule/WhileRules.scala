/*
 * Implements the while loop rules on the leading statement of box and diamond formulas, with
 * leading_while as the common test. Each rule family pairs a test over a sequent side, a test at a
 * given position, a rule on an argument and an interactive rule, built from RuleGenerator's
 * generators. Unwind and omega rewrite the one formula; exit drops the loop after the simplifier
 * shows its condition false. The invariant rule builds three premises from an invariant and, for
 * diamonds, a bound, read by dialog or passed in. mkwflesspred and selterms build well-founded
 * less formulas.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.ExprConstrs.{mkall, mkap, mkbox, mkdia, mkex, mksdia}
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp, mkneg}
import kiv.expr.FormulaFct.mk_disjunction
import kiv.gui.Edit
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Loop, ProgConstrs, While}
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.{fail, orl, print_error_fail}

/**
 * The rules for a leading while loop of a box or diamond formula ([while b do a; rest]phi):
 *  - while unwind left / right: the loop becomes if b then (a; while b do a);
 *  - while exit left / right: when the simplifier shows not b, the loop is dropped;
 *  - while left / right (and invariant right): the invariant rule with an invariant INV (and for
 *    diamonds a bound of type nat that decreases):
 *      Gamma |- INV, Delta;   INV, b |- [a]INV (resp. INV, b, v = bound |- <a>(INV & bound < v));
 *      and for the rest of the program, with the formulas of the goal that the loop cannot change,
 *      INV, not b |- [rest]phi (right), resp. INV, not b, <rest>phi |- ... (left);
 *  - omega left / right: [while b do a; rest]phi is equivalent to
 *      all n. [loop (if b then a) times n](not b -> [rest]phi),
 *    and <while b do a; rest>phi to ex n. <loop (if b then a) times n>(not b & <rest>phi).
 */
object WhileRules {

  /* ------------------------- helpers ------------------------- */

  private def leading_while(phi : Expr) : Option[PExpr] =
    // Only formulas with a weakest-precondition shape have a leading statement; orl turns a
    // failure of leading_seq_stm_phi into None.
    if (!phi.WPFmap) None
    else orl({
      val stm = phi.leading_seq_stm_phi
      // The loop also needs an expression as its condition, which cond_of relies on.
      if (stm.whilep && stm.bxp.exprp) Some(stm) else None
    }, None)

  /**
   * Ignores devinfo; the two-argument shape is the one RuleGenerator's side tests take.
   */
  private def while_pred(phi : Expr, devinfo : Devinfo) : Boolean = leading_while(phi).isDefined

  /**
   * Precondition: phi has a leading while; otherwise get throws.
   */
  private def cond_of(phi : Expr) : Expr = leading_while(phi).get.bxp.asInstanceOf[Expr]

  /**
   * Some(stm) replaces the leading statement by stm; None drops it, so that only the rest of the
   * program stays before the postcondition.
   */
  private def with_stm(phi : Expr, stm : Option[PExpr]) : Expr = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(stm)

  /**
   * Keeps the modality of phi: a box stays a box, a strict diamond stays strict, anything else
   * becomes a plain diamond.
   */
  private def mk_wp(phi : Expr, prog : PExpr, post : Expr, excs : List[ExceptionSpecification]) : Expr =
    if (phi.boxp) mkbox(prog, post, excs) else if (phi.sdiap) mksdia(prog, post, excs) else mkdia(prog, post, excs)

  /**
   * The well-founded less formula term < new_var, with the less predicate for the type of term;
   * for tuples without one the lexicographic order of the components. Also the predicates used.
   */
  def mkwflesspred(lesspreds : List[Op], term : Expr, new_var : Expr) : (Expr, List[Op]) = {
    // Candidates are the less predicates whose first argument type is the term's type; the first
    // one wins and is the only predicate reported.
    val prds = lesspreds.filter(op => op.argtypes.nonEmpty && op.argtypes.head == term.typ)
    if (prds.nonEmpty) (mkap(prds.head.toInstOp, List(term, new_var)), List(prds.head))
    else if (term.typ.tupletypep) {
      val n = term.typ.typeargs.length
      val comps = selterms(term, n).zip(selterms(new_var, n))
      val lesses = comps.map { case (t, v) => mkwflesspred(lesspreds, t, v) }
      // lexicographic: t1 < v1 | v1 = t1 & (t2 < v2 | ...)
      val lex = comps.zip(lesses).foldRight(GlobalSig.false_op : Expr) { case (((t, v), (less, _)), rest) =>
        // The fold runs right to left starting from false, so the last component's less formula
        // stands alone. For two components it gives l1 | (v1 = t1 & l2), with li the less formula
        // of ti and vi.
        if (rest == GlobalSig.false_op) less else mk_disjunction(List(less, mkcon(mkeq(v, t), rest))) }
      (lex, lesses.flatMap(_._2).distinct)
    }
    else if (term.typ == GlobalSig.nat_type) (mkap(GlobalSig.nat_less_op, List(term, new_var)), List(GlobalSig.nat_less_rop))
    else print_error_fail(lformat("I can't find a wellfounded order for ~A with sort ~A.", term, term.typ))
  }

  /**
   * The selections term.1, ..., term.n of a tuple term with n components.
   */
  def selterms(term : Expr, n : Int) : List[Expr] =
    (1 to n).toList.map { i =>
      // Selector i of n, typed from the tuple type to its i-th component; typeargs counts from 0,
      // hence i - 1. For n = 3 and i = 2 the result type is typeargs(1).
      val sel = InstOp(GlobalSig.mktupsel(i, n), Type.mkfuntype(List(term.typ), term.typ.typeargs(i - 1)))
      mkap(sel, List(term))
    }

  /* ------------------------- unwind ------------------------- */

  private def unwind_modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    // fail if the formula has no leading while, e.g. at a position without one.
    val stm = leading_while(phi).getOrElse(fail)
    // The else branch is empty and the loop itself follows the body, so one unwinding yields if b
    // then (body; while b do body).
    List(with_stm(phi, Some(ProgConstrs.mkif(stm.bxp, ProgConstrs.mkcomp(stm.prog, stm), None))))
  }

  /**
   * Each rule family has the same entry points: a test over one side of the sequent, a test at the
   * position in arg, the rule at that position, and the interactive rule, built from the predicate
   * and the rule with argument.
   */
  def dl_while_unw_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(while_pred)(seq, goalinfo, devinfo)
  def dl_while_unw_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(while_pred)(seq, goalinfo, devinfo)
  def dl_while_unw_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(while_pred)(seq, goalinfo, devinfo, arg)
  def dl_while_unw_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(while_pred)(seq, goalinfo, devinfo, arg)
  def dl_while_unw_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg("while unwind right", unwind_modify)(seq, goalinfo, testres, devinfo, arg)
  def dl_while_unw_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg("while unwind left", unwind_modify)(seq, goalinfo, testres, devinfo, arg)
  def dl_while_unw_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("while unwind right", while_pred, dl_while_unw_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_while_unw_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("while unwind left", while_pred, dl_while_unw_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * The unwind and exit premises go through RuleGenerator.generic_update_fun.
   */
  def update_dl_while_unw_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_dl_while_unw_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)

  /* ------------------------- exit ------------------------- */

  private def exit_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Here the loop is only located; whether not b holds is decided by logic_test_uniform on the
    // whole sequent, and its test result is returned.
    if (leading_while(phi).isEmpty) Notestres
    else RuleGenerator.logic_test_uniform(mkneg(cond_of(phi)), seq, goalinfo, devinfo, true)

  private def exit_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                         devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // The position comes from arg, not from the test result.
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    // Only the loop's presence is checked again here; the condition not b is checked only by
    // exit_pred.
    if (leading_while(phi).isEmpty) fail
    // The single premise is the goal with phi minus its loop; the rest argument records the
    // position for the update.
    val prem = seq.repl(fpos, with_stm(phi, None))
    Ruleresult(name, mkvtree(seq, List(prem), Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * The _testres generators take exit_pred, which returns a Testresult, in place of a Boolean
   * predicate.
   */
  def dl_while_exit_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right_testres(exit_pred)(seq, goalinfo, devinfo)
  def dl_while_exit_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left_testres(exit_pred)(seq, goalinfo, devinfo)
  def dl_while_exit_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(exit_pred)(seq, goalinfo, devinfo, arg)
  def dl_while_exit_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(exit_pred)(seq, goalinfo, devinfo, arg)
  def dl_while_exit_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    exit_rule_arg(Rightloc, "while exit right")(seq, goalinfo, testres, devinfo, arg)
  def dl_while_exit_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    exit_rule_arg(Leftloc, "while exit left")(seq, goalinfo, testres, devinfo, arg)
  def dl_while_exit_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("while exit right", exit_pred, dl_while_exit_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_while_exit_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("while exit left", exit_pred, dl_while_exit_l_rule_arg)(seq, goalinfo, testres, devinfo)

  def update_dl_while_exit_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_dl_while_exit_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)

  /* ------------------------- invariant ------------------------- */

  private def invariant_args(arg : Rulearg) : (Expr, Fmapos, Option[Expr], List[ExceptionSpecification]) =
    // Both the plain and the extended invariant argument supply invariant, position, optional
    // bound and exception specifications; any other argument fails.
    if (arg.whileinvariantargp || arg.whileinvariantextargp) (arg.thefma, arg.thefmapos, arg.whileboundopt, arg.whileexceptionspecs)
    else fail

  private def inv_test_arg(loc : Fmaloc)(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // Any failure, such as a wrong argument kind or position, gives Notestres through orl.
    orl({
      val (inv, fpos, bound, _) = invariant_args(arg)
      val phi = seq.select_fpos(fpos)
      // The position must be on the rule's side with a leading while, the invariant must be
      // boolean, and a diamond also needs a bound of type nat; a box needs no bound.
      if (fpos.theloc == loc && leading_while(phi).isDefined && inv.typ == GlobalSig.bool_type &&
          (phi.boxp || bound.exists(_.typ == GlobalSig.nat_type))) Oktestres
      else Notestres
    }, Notestres)

  /**
   * The three kinds of premises of the invariant rule (see above).
   */
  private def invariant_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                              devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val (inv, fpos, bound, excs0) = invariant_args(arg)
    val phi = seq.select_fpos(fpos)
    val stm = leading_while(phi).getOrElse(fail)
    val b = cond_of(phi)
    val body = stm.prog
    // Without exception specifications in the argument, those of phi are used.
    val excs = if (excs0.isEmpty) phi.exceptions else excs0
    // asgv of the loop statement are the variables it assigns; formulas with none of them free are
    // unchanged by the loop. Example: a loop assigning x keeps y > 0 in the exit premise but drops
    // x > 0.
    val changed = stm.asgv
    val unchanged = (fma : Expr) => !fma.free.exists(changed.contains)
    // The rest of the goal, without the loop formula.
    val rest = seq.remove_fpos(fpos)
    // Initial premise: the invariant must hold at the start.
    val initial = mkseq(rest.ant, inv :: rest.suc)
    val step =
      // Box step: only the invariant and the condition are assumptions, no other goal formulas.
      if (phi.boxp) mkseq(List(inv, b), List(mkbox(body, inv, excs)))
      else {
        val t = bound.getOrElse(fail)
        // v is new with respect to the variables of the goal, invariant and bound, so v = t fixes
        // the bound's value before the body runs.
        val v = DefNewSig.newxov("v", GlobalSig.nat_type, false, seq.allvars ::: inv.allvars ::: t.allvars,
                                 seq.allvars ::: inv.allvars ::: t.allvars, true, false)
        // The body must re-establish the invariant and bring the bound below v, under the same
        // modality as phi.
        mkseq(List(inv, b, mkeq(v, t)), List(mk_wp(phi, body, mkcon(inv, mkap(GlobalSig.nat_less_op, List(t, v))), excs)))
      }
    val after = with_stm(phi, None)
    val exit =
      // Right: the program after the loop becomes a succedent formula; left: an antecedent
      // assumption. Either way only unchanged goal formulas are kept.
      if (loc.rightlocp) mkseq(inv :: mkneg(b) :: rest.ant.filter(unchanged), after :: rest.suc.filter(unchanged))
      else mkseq(inv :: mkneg(b) :: after :: rest.ant.filter(unchanged), rest.suc.filter(unchanged))
    // The argument recorded is the one given, with excs0 rather than the resolved exceptions; the
    // rest argument holds position and invariant. The premises are ordered initial, step, exit.
    val realarg = Whileinvariantarg(inv, fpos, bound, excs0)
    Ruleresult(name, mkvtree(seq, List(initial, step, exit), Text(name)), Refineredtype, realarg, Fmaposfmarestarg(fpos, inv), testres)
  }

  private def read_invariant(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    // The candidates are the formulas of the rule's side.
    val fmas = if (loc.leftlocp) seq.ant else seq.suc
    // On the right any leading while qualifies; on the left only non-box formulas, matching
    // dl_while_l_test.
    val pos = RuleIO.get_position(fmas, name, (phi : Expr) => leading_while(phi).isDefined &&
                                                                (loc.rightlocp && phi.boxp || !phi.boxp))
    val fpos = Fmapos(loc, pos)
    val phi = seq.select_fpos(fpos)
    val unitinfo = devinfo.get_unitinfo
    // The dialog reads the invariant over the goal's variables and the unit's current signature.
    val inv = Edit.read_fma_plus("Invariant", lformat("Enter the invariant for~%~A", phi),
                                 unitinfo.unitinfosysinfo, seq.vars, unitinfo.unitinfocursig, true)
    // A bound is read only for diamonds; boxes pass None.
    val bound =
      if (phi.boxp) None
      else Some(Edit.read_term_plus("Bound", lformat("Enter a bound (of type nat) for~%~A", phi),
                                    unitinfo.unitinfosysinfo, seq.vars, unitinfo.unitinfocursig))
    // Nil exception specifications make invariant_rule_arg use those of phi.
    invariant_rule_arg(loc, name)(seq, goalinfo, testres, devinfo, Whileinvariantarg(inv, fpos, bound, Nil))
  }

  def dl_while_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(while_pred)(seq, goalinfo, devinfo)
  def dl_while_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // while left excludes boxes; while right accepts any loop formula.
    RuleGenerator.gen_test_left((phi : Expr, d : Devinfo) => while_pred(phi, d) && !phi.boxp)(seq, goalinfo, devinfo)
  def dl_while_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = inv_test_arg(Rightloc)(seq, goalinfo, devinfo, arg)
  def dl_while_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // orl also covers an argument without a formula position.
    orl(if (!seq.select_fpos(arg.thefmapos).boxp) inv_test_arg(Leftloc)(seq, goalinfo, devinfo, arg) else Notestres, Notestres)
  def dl_while_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    invariant_rule_arg(Rightloc, "while right")(seq, goalinfo, testres, devinfo, arg)
  def dl_while_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    invariant_rule_arg(Leftloc, "while left")(seq, goalinfo, testres, devinfo, arg)
  def dl_while_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    read_invariant(Rightloc, "while right")(seq, goalinfo, testres, devinfo)
  def dl_while_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    read_invariant(Leftloc, "while left")(seq, goalinfo, testres, devinfo)

  /**
   * "invariant right" is the invariant rule for the succedent, offered from the context menu with
   * the position only; the invariant is then read.
   */
  def inv_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = dl_while_r_test(seq, goalinfo, devinfo)
  def inv_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = dl_while_r_test_arg(seq, goalinfo, devinfo, arg)
  /**
   * In the context menu only a loop at the position is required, since the invariant is read
   * afterwards.
   */
  def inv_r_context_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(while_pred)(seq, goalinfo, devinfo, arg)
  def inv_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    // An invariant argument is applied directly; any other argument, e.g. a bare position, is not
    // passed on, and dl_while_r_rule asks for position and invariant itself.
    if (arg.whileinvariantargp || arg.whileinvariantextargp) dl_while_r_rule_arg(seq, goalinfo, testres, devinfo, arg)
    else dl_while_r_rule(seq, goalinfo, testres, devinfo)
  def inv_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    dl_while_r_rule(seq, goalinfo, testres, devinfo)

  /**
   * The invariant rule uses the generic update: a premise formula keeps its info only if it occurs
   * in the goal, and the induction hypothesis survives only where the goal's last antecedent
   * formula is kept.
   */
  def update_dl_while_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)
  def update_dl_while_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)

  /* ------------------------- omega ------------------------- */

  private def omega_modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val stm = leading_while(phi).getOrElse(fail)
    val b = cond_of(phi)
    // n is new with respect to all variables of the goal, so the quantifier can bind it.
    val forbidden = restseq.allvars ::: phi.allvars
    val n = DefNewSig.newxov("n", GlobalSig.nat_type, false, forbidden, forbidden, true, false)
    // The loop runs the body n times, each run guarded by b.
    val iteration = ProgConstrs.mkloop(ProgConstrs.mkif(stm.bxp, stm.prog, None), n)
    val after = with_stm(phi, None)
    val excs = phi.exceptions
    // A diamond becomes an existential over n with not b and the rest inside the diamond; for
    // formulas passing omega_pred the other branch is reached only by boxes, giving a universal
    // with an implication.
    if (phi.diap) List(mkex(List(n), mkdia(iteration, mkcon(mkneg(b), after), excs)))
    else List(mkall(List(n), mk_wp(phi, iteration, mkimp(mkneg(b), after), excs)))
  }

  /**
   * Strict diamonds are excluded from the omega rules.
   */
  private def omega_pred(phi : Expr, devinfo : Devinfo) : Boolean = leading_while(phi).isDefined && !phi.sdiap

  /**
   * Same entry points as the unwind rules, with omega_pred and omega_modify in place of while_pred
   * and unwind_modify.
   */
  def omega_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(omega_pred)(seq, goalinfo, devinfo)
  def omega_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(omega_pred)(seq, goalinfo, devinfo)
  def omega_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(omega_pred)(seq, goalinfo, devinfo, arg)
  def omega_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(omega_pred)(seq, goalinfo, devinfo, arg)
  def omega_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg("omega right", omega_modify)(seq, goalinfo, testres, devinfo, arg)
  def omega_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg("omega left", omega_modify)(seq, goalinfo, testres, devinfo, arg)
  def omega_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("omega right", omega_pred, omega_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def omega_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("omega left", omega_pred, omega_l_rule_arg)(seq, goalinfo, testres, devinfo)
}
