package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rule._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util._
import kiv.util.Basicfuns.fail
import PropBasic._
import FolBasic._
import Prop.{prop_ite_lem_1_fun, prop_ite_lem_2_fun, prop_ite_lem_3_fun}

/**
 * The top level of the temporal logic calculus: the step of a sequent to the next state, and the
 * context rule that applies a rule of the calculus to a subformula chosen by its path.
 */
object TLToplevel {

  // ---------------------------------------------------------------------------------------------
  // the step

  /**
   * One step of a sequent to the next state, formula by formula (so the formula infos stay
   * valid), assuming the next state exists: a next formula (strong or weak) becomes its body; a
   * step formula (over x, x', x'', blocked, last) keeps its meaning with new static variables for
   * the old values of the flexible variables x and x', x'' becoming x, blocked a new static
   * boolean, last false; connectives are stepped inside; an always, eventually, until, unless or
   * sustains formula is unwound first into its part in the current state and its next formula (as
   * the unwind rules of LTL do), so that its next formula is carried into the next state; any
   * other formula speaks about the current state only and is dropped (true at an antecedent
   * position, false at a succedent one).
   */
  def tl_calculate_step_seq(seq: Seq): Seq = {
    val flex = (seq.ant ++ seq.suc).flatMap(_.free).filter(_.flexiblep()).distinct
    val forbs = seq.allvars ++ (seq.ant ++ seq.suc).flatMap(_.free)
    val olds = DefNewSig.new_xov_list(flex.map(x => Xov(x.xovsym, x.typ, false)), Nil, forbs, true)
    val primes = DefNewSig.new_xov_list(flex.map(x => Xov(x.xovsym, x.typ, false)), Nil, forbs ++ olds, true)
    val blck = DefNewSig.newxov("b", GlobalSig.bool_type, false, Nil, forbs ++ olds ++ primes, true)
    val theta: List[(Expr, Expr)] = flex.zip(olds) ++ flex.map(ExprConstrs.mkprime).zip(primes) ++
      flex.map(x => (ExprConstrs.mkdprime(x), x: Expr)) ++ List((Blocked, blck), (Laststep, GlobalSig.false_op))
    def steptaup(f: Expr): Boolean = f.tl_steptaup && f.tl_lastexcs.isEmpty
    // a quantifier is stepped inside; a bound flexible variable gets new bound statics for its old
    // and its primed value (as the free ones); an if-then-else with a step test in both branches
    def step(phi: Expr, pos: Boolean, theta: List[(Expr, Expr)], forbs: List[Xov]): Expr = phi match {
      case Snx(f) => f
      case Wnx(f) => f
      case Alw(f) => step(mkcon(f, Wnx(phi)), pos, theta, forbs)
      case Ev(f) => step(mkdis(f, Snx(phi)), pos, theta, forbs)
      case Until(f, g) => step(mkdis(g, mkcon(f, Snx(phi))), pos, theta, forbs)
      case Unless(f, g) => step(mkdis(g, mkcon(f, Wnx(phi))), pos, theta, forbs)
      case Sustains(f, g) => step(mkcon(g, mkimp(f, Wnx(phi))), pos, theta, forbs)
      case _ if phi.negp => mkneg(step(phi.fma, !pos, theta, forbs))
      case _ if phi.conp => mkcon(step(phi.fma1, pos, theta, forbs), step(phi.fma2, pos, theta, forbs))
      case _ if phi.disp => mkdis(step(phi.fma1, pos, theta, forbs), step(phi.fma2, pos, theta, forbs))
      case _ if phi.impp => mkimp(step(phi.fma1, !pos, theta, forbs), step(phi.fma2, pos, theta, forbs))
      case _ if phi.itep && steptaup(phi.termlist.head) =>
        mkite(phi.termlist.head.mapping_apply_expr(theta), step(phi.termlist(1), pos, theta, forbs), step(phi.termlist(2), pos, theta, forbs))
      case _ if phi.allp || phi.exp =>
        val bflex = phi.vl.filter(_.flexiblep())
        val bolds = DefNewSig.new_xov_list(bflex.map(x => Xov(x.xovsym, x.typ, false)), Nil, forbs, true)
        val bprimes = DefNewSig.new_xov_list(bflex.map(x => Xov(x.xovsym, x.typ, false)), Nil, forbs ++ bolds, true)
        val th = bflex.zip(bolds) ++ bflex.map(ExprConstrs.mkprime).zip(bprimes) ++ bflex.map(x => (ExprConstrs.mkdprime(x), x: Expr)) ++ theta
        val body = step(phi.fma, pos, th, forbs ++ bolds ++ bprimes)
        if (phi.allp) ExprConstrs.mkall(phi.vl ++ bolds ++ bprimes, body) else ExprConstrs.mkex(phi.vl ++ bolds ++ bprimes, body)
      case _ if steptaup(phi) => phi.mapping_apply_expr(theta)
      case _ => if (pos) GlobalSig.false_op else GlobalSig.true_op
    }
    val forbs1 = forbs ++ olds ++ primes :+ blck
    mkseq(seq.ant.map(step(_, false, theta, forbs1)), seq.suc.map(step(_, true, theta, forbs1)))
  }

  /**
   * The goal info of a goal after a step: one step more on its path ("tl-step-number", which 'tl
   * switch' compares); the infos about the old state ("tl induction", "forward") are dropped, as
   * Genrule2Kivrule does after a step.
   */
  def tl_calculate_step_update(ginfo: Goalinfo): Goalinfo =
    ginfo.remove_goal_heuristic_info("tl induction").remove_goal_heuristic_info("forward")
      .set_goal_heuristic_info("tl-step-number", kiv.heuristic.Lgoalvalueinfo(kiv.heuristic.TLheuristics.get_stepnumber(ginfo) + 1))

  /** The step of every premise of the state (the callers update the goal infos with tl_calculate_step_update). */
  def tl_calculate_step_fun(state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = {
    val prems = state.st_obj.map(tl_calculate_step_seq)
    state.setSt_obj(prems)
  }

  /**
   * Whether a sequent holds at once when there is no next state: a strong next as a conjunct of
   * the antecedent or a weak next as a disjunct of the succedent (so the step is sound).
   */
  def tl_stepp_seq(seq: Seq): Boolean = {
    def nextp(phi: Expr, pos: Boolean): Boolean = phi match {
      case Snx(_) => !pos
      case Wnx(_) => pos
      case _ if phi.negp => nextp(phi.fma, !pos)
      case _ if phi.conp => !pos && (nextp(phi.fma1, pos) || nextp(phi.fma2, pos))
      case _ if phi.disp => pos && (nextp(phi.fma1, pos) || nextp(phi.fma2, pos))
      case _ if phi.impp => pos && (nextp(phi.fma1, !pos) || nextp(phi.fma2, pos))
      case _ => false
    }
    seq.ant.exists(nextp(_, false)) || seq.suc.exists(nextp(_, true))
  }

  def tl_step_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (tl_stepp_seq(seq)) Oktestres else Notestres

  def tl_step_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) tl_step_test(seq, goalinfo, devinfo) else Notestres

  def tl_step_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val st = Tlstate(List(seq), 0, false, Nil, Emptyarg, Nil, List(tl_calculate_step_update(goalinfo)), seq.vars, seq.allvars, devinfo)
    val res = tl_calculate_step_fun(st)
    val tree = mkvtree(seq, res.st_obj, Text("step"))
    Ruleresult("step", tree, Refineredtype, Emptyarg, Newinfosrestarg(res.st_infos), testres)
  }

  def tl_step_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    tl_step_rule(seq, goalinfo, testres, devinfo)

  /** The rules of the calculus added to the rule list. */
  def tl_rulelist: List[Anyrule] = List(
    new RuleWrapper("step", Set(Maingoaltype), tl_step_test, tl_step_rule, tl_step_test_arg, tl_step_rule_arg,
      (tree: Tree, info: Goalinfo, restarg: Rulerestarg) => restarg.newrainfos))

  // ---------------------------------------------------------------------------------------------
  // the context rule

  /** The one-step rules offered at a subformula, with their names. */
  val tl_ctxt_funs: List[(String, Tlstate[Tlseq] => Tlstate[Tlseq])] = List(
    ("not true", prop_not_true_fun _), ("not false", prop_not_false_fun _), ("not and", prop_not_con_fun _),
    ("not or", prop_not_dis_fun _), ("not all", prop_not_all_fun _), ("not ex", prop_not_ex_fun _),
    ("and true", prop_con_true_fun _), ("and false", prop_con_false_fun _), ("or true", prop_dis_true_fun _),
    ("or false", prop_dis_false_fun _), ("and or left", prop_con_dis_1_fun _), ("and or right", prop_con_dis_2_fun _),
    ("or and left", prop_dis_con_1_fun _), ("or and right", prop_dis_con_2_fun _),
    ("and ex left", prop_con_ex_1_fun _), ("and ex right", prop_con_ex_2_fun _),
    ("or all left", prop_dis_all_1_fun _), ("or all right", prop_dis_all_2_fun _),
    ("imp false", prop_imp_false_1_fun _), ("imp true", prop_imp_true_2_fun _), ("imp or", prop_imp_dis_1_fun _),
    ("imp and", prop_imp_con_2_fun _), ("imp ex", prop_imp_ex_1_fun _), ("imp all", prop_imp_all_2_fun _),
    ("imp split", prop_imp_split_new_fun _), ("equiv to or", prop_equiv_to_dis_fun _),
    ("equiv to and", prop_equiv_to_con_fun _), ("if to or", prop_ite_to_dis_fun _), ("if to and", prop_ite_to_con_fun _),
    ("all true", fol_all_true_fun _), ("ex false", fol_ex_false_fun _), ("all and", fol_all_con_fun _),
    ("ex or", fol_ex_dis_fun _), ("all all", fol_all_all_fun _), ("ex ex", fol_ex_ex_fun _),
    ("ex nil", fol_ex_nil_fun _), ("ex norm", fol_ex_norm_fun _))

  /** Applies f at the subformula the path of the state leads to, through the congruences. */
  def tl_descend_fun(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val phi = state.st_obj.tlseq_expr
      val down = tl_descend_fun(f)
      state.st_path match {
        case Nil => f(state)
        case 1 :: i :: _ if phi.app =>
          val lem: (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq] =
            if (phi.negp && i == 0) prop_not_lem_fun
            else if (phi.conp) (if (i == 0) prop_con_lem_1_fun else prop_con_lem_2_fun)
            else if (phi.disp) (if (i == 0) prop_dis_lem_1_fun else prop_dis_lem_2_fun)
            else if (phi.impp) (if (i == 0) prop_imp_lem_1_fun else prop_imp_lem_2_fun)
            else if (phi.equivp) (if (i == 0) prop_equiv_noenv_lem_1_fun else prop_equiv_noenv_lem_2_fun)
            else if (phi.itep && phi.typ == GlobalSig.bool_type)
              (if (i == 0) prop_ite_lem_1_fun else if (i == 1) prop_ite_lem_2_fun else prop_ite_lem_3_fun)
            else fail()
          lem(down)(state)
        case 1 :: _ => phi match {
          case All(_, _) => fol_all_lem_fun(down)(state)
          case Ex(_, _) => fol_ex_lem_fun(down)(state)
          case _ => fail()
        }
        case _ => fail()
      }
    }

  /**
   * The context rule: the path of the state is side (0 antecedent, 1 succedent), 0, the index of
   * the formula and the path in the formula. Every one-step rule that applies at that subformula
   * is an option; the environment is the rest of the sequent (the other antecedent formulas and
   * the negated other succedent formulas), under which the rules are equivalences.
   */
  def mk_tl_ctxtrule(name: String): Tlrule[List[Seq], List[Seq]] =
    Tlrule[List[Seq], List[Seq]](Hashval.hashval_none, name, (state: Tlstate[List[Seq]]) => {
      val seq = state.st_obj.head
      val (antp, pos, subpath) = state.st_path match {
        case side :: 0 :: i :: rest => (side == 0, i, rest)
        case _ => fail()
      }
      val fmas = if (antp) seq.ant else seq.suc
      if (pos < 0 || pos >= fmas.length) fail()
      val phi = fmas(pos)
      val others = seq.ant.zipWithIndex.filter(x => !(antp && x._2 == pos)).map(_._1) ++
        seq.suc.zipWithIndex.filter(x => !(!antp && x._2 == pos)).map(x => StrategyFct.env_neg(x._1))
      val env = FormulaFct.mk_conjunction(others)
      val tlstate = Tlstate[Tlseq](Tlseq(env, phi), 2, state.st_dnfp, subpath, state.st_thearg, state.st_used,
        state.st_infos, state.st_vars, state.st_allvars, state.st_devinfo)
      val wanted = state.st_thearg match {
        case Namearg(n) => Some(n)
        case _ => None
      }
      val opts = tl_ctxt_funs.filter(nf => wanted.isEmpty || wanted.get == nf._1).flatMap { case (rname, f) =>
        try {
          val res = tl_descend_fun(f)(tlstate)
          val newphi = res.st_obj.tlseq_expr
          val newfmas = fmas.updated(pos, newphi)
          val newseq = if (antp) mkseq(newfmas, seq.suc) else mkseq(seq.ant, newfmas)
          List((rname, () => state.setSt_obj(List(newseq)).setSt_used(res.st_used)))
        } catch { case Failure => Nil }
      }
      if (opts.isEmpty) fail() else opts
    })

  val tl_noexc_ctxtrule: Tlrule[List[Seq], List[Seq]] = mk_tl_ctxtrule("TL")

  /** The same rules with exceptions (definedness) on: they do not depend on exceptions. */
  val tl_exc_ctxtrule: Tlrule[List[Seq], List[Seq]] = mk_tl_ctxtrule("TL")
}
