package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig._
import kiv.tl.Genrule._
import kiv.tl.OperatorFct._
import kiv.tl.Param._
import kiv.tl.PropSimp._
import kiv.tl.RGbasic._
import kiv.tl.StrategyFct._
import kiv.util.Hashval
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * Rules of the concurrency constructs of programs as formulas [: vl | prog]: the synchronous
 * parallel alpha ||s beta and await.
 */
object Parprogs {

  /**
   * A disjunction in a component.
   */
  private lazy val pv_par_spar_dis_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2] ||s $beta]
            <-> [: $vl2 | [PL $Phi1] ||s $beta] or [: $vl2 | [PL $Phi2] ||s $beta]""")
  lazy val par_spar_dis_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar dis", pv_par_spar_dis_1)
  lazy val par_spar_dis_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_dis_10)
  def par_spar_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_dis_10)(state)

  /**
   * An existential in a component (vl renamed away from the other one).
   */
  private lazy val pv_par_spar_ex_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL ex $vl. $Phi] ||s $beta]
            <-> ex $vl0. [: $vl2 | [PL $Phi0] ||s $beta]""")
  lazy val par_spar_ex_10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("spar ex", pv_par_spar_ex_1,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta]"""), vl0mv, bigphi0mv))
  lazy val par_spar_ex_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_ex_10)
  def par_spar_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_ex_10)(state)

  /**
   * A component without run.
   */
  private lazy val pv_par_spar_false_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL false] ||s $beta]
            <-> false""")
  lazy val par_spar_false_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar false", pv_par_spar_false_1)
  lazy val par_spar_false_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_false_10)
  def par_spar_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_false_10)(state)

  /**
   * A component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_spar_lem_1: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1 ||s $beta] -> [: $vl2 | $alpha2 ||s $beta])""")
  lazy val par_spar_lem_10 = prims_dnf(prims_lem("spar lem 1", pv_par_spar_lem_1))
  def par_spar_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_spar_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_spar_lem_10.prims_upfun(state, mt, rulestate)
    }

  /**
   * A component ends now: the other one runs alone.
   */
  private lazy val pv_par_spar_lst_1_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last)] ||s $beta]
            <-> $tau0 and $blck0 and [: $vl2 | $beta]""")
  lazy val par_spar_lst_1_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("spar last", pv_par_spar_lst_1_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_spar_lst_1_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_lst_1_h0)
  def par_spar_lst_1_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_lst_1_h0)(state)

  /**
   * A weak next splits into the end now and the strong-next case.
   */
  private lazy val pv_par_spar_wstp_1_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi0)] ||s $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, $blck, last)] ||s $beta]
                or [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] ||s $beta]""")
  lazy val par_spar_wstp_1_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar weak step", pv_par_spar_wstp_1_h)
  lazy val par_spar_wstp_1_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_wstp_1_h0)
  def par_spar_wstp_1_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_wstp_1_h0)(state)

  /**
   * A disjunction in a component.
   */
  private lazy val pv_par_spar_dis_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||s [PL $Phi1 or $Phi2]]
            <-> [: $vl2 | $alpha ||s [PL $Phi1]] or [: $vl2 | $alpha ||s [PL $Phi2]]""")
  lazy val par_spar_dis_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar dis", pv_par_spar_dis_2)
  lazy val par_spar_dis_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_dis_20)
  def par_spar_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_dis_20)(state)

  /**
   * An existential in a component (vl renamed away from the other one).
   */
  private lazy val pv_par_spar_ex_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||s [PL ex $vl. $Phi]]
            <-> ex $vl0. [: $vl2 | $alpha ||s [PL $Phi0]]""")
  lazy val par_spar_ex_20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("spar ex", pv_par_spar_ex_2,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha]"""), vl0mv, bigphi0mv))
  lazy val par_spar_ex_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_ex_20)
  def par_spar_ex_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_ex_20)(state)

  /**
   * A component without run.
   */
  private lazy val pv_par_spar_false_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||s [PL false]]
            <-> false""")
  lazy val par_spar_false_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar false", pv_par_spar_false_2)
  lazy val par_spar_false_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_false_20)
  def par_spar_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_false_20)(state)

  /**
   * A component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_spar_lem_2: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha ||s $alpha1] -> [: $vl2 | $alpha ||s $alpha2])""")
  lazy val par_spar_lem_20 = prims_dnf(prims_lem("spar lem 2", pv_par_spar_lem_2))
  def par_spar_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_spar_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_spar_lem_20.prims_upfun(state, mt, rulestate)
    }

  /**
   * A component ends now: the other one runs alone.
   */
  private lazy val pv_par_spar_lst_2_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||s [PL tl-dnf($tau, $blck, last)]]
            <-> $tau0 and $blck0 and [: $vl2 | $alpha]""")
  lazy val par_spar_lst_2_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("spar last", pv_par_spar_lst_2_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_spar_lst_2_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_lst_2_h0)
  def par_spar_lst_2_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_lst_2_h0)(state)

  /**
   * A weak next splits into the end now and the strong-next case.
   */
  private lazy val pv_par_spar_wstp_2_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||s [PL tl-dnf($tau, $blck, \W $Phi0)]]
            <-> [: $vl2 | $alpha ||s [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $alpha ||s [PL tl-dnf($tau, $blck, \X $Phi0)]]""")
  lazy val par_spar_wstp_2_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar weak step", pv_par_spar_wstp_2_h)
  lazy val par_spar_wstp_2_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_wstp_2_h0)
  def par_spar_wstp_2_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_wstp_2_h0)(state)

  /**
   * Both components step together: the steps are conjoined.
   */
  private lazy val pv_par_spar_ss_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau1, $blck1, \X $Phi1)] ||s [PL tl-dnf($tau2, $blck2, \X $Phi2)]]
            <-> tl-dnf($tau1 and $tau2, $blck1 and $blck2, \X [: $vl2 | [PL $Phi1] ||s [PL $Phi2]])""")
  lazy val par_spar_ss_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("spar steps", pv_par_spar_ss_h)
  lazy val par_spar_ss_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_spar_ss_h0)
  def par_spar_ss_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_spar_ss_h0)(state)

  /**
   * await ends at once (without a step) when the condition holds; otherwise a blocked step that keeps the frame follows and the await stays.
   */
  private lazy val pv_par_await_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | await $eps]
            <-> ($eps and last) or (not $eps and tl-dnf($tau0, blocked, \X [: $vl2 | await $eps]))""")
  lazy val par_await_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("await dnf", pv_par_await_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val par_await_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_await_dnf_new0)
  def par_await_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_await_dnf_new0)(state)

  /**
   * await as conjunction of its two cases.
   */
  private lazy val pv_par_await_cnf: PatExpr = Parse.parse_patexpr("""[: $vl2 | await $eps]
            <-> ($eps -> last) and (not $eps -> tl-dnf($tau0, blocked, \X [: $vl2 | await $eps]))""")
  lazy val par_await_cnf0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("await cnf", pv_par_await_cnf,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val par_await_cnf: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_await_cnf0)
  def par_await_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_await_cnf0)(state)

  /**
   * await with the condition true ends at once.
   */
  private lazy val pv_par_await_pos: PatExpr = Parse.parse_patexpr("""[: $vl2 | await true]
            <-> last""")
  lazy val par_await_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("await pos", pv_par_await_pos)
  lazy val par_await_pos: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_await_pos0)
  def par_await_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_await_pos0)(state)

  /**
   * await with the condition false makes a blocked step.
   */
  private lazy val pv_par_await_neg: PatExpr = Parse.parse_patexpr("""[: $vl2 | await false]
            <-> tl-dnf($tau0, blocked, \X [: $vl2 | await false])""")
  lazy val par_await_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("await neg", pv_par_await_neg,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val par_await_neg: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_await_neg0)
  def par_await_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_await_neg0)(state)

  /** await with a condition that is true or false. */
  def par_await_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(par_await_pos_fun _, par_await_neg_fun _)(state)

  /**
   * In the last state await ends at once: its condition holds.
   */
  private lazy val pv_par_awt_lst: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | await $eps] <-> $eps)""")
  lazy val par_awt_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("await last", pv_par_awt_lst)
  lazy val par_awt_lst: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_awt_lst0)
  def par_awt_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_awt_lst0)(state)

  /**
   * Not in the last state await cannot end at once: its condition is false and a blocked step follows.
   */
  private lazy val pv_par_awt_nlst: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | await $eps] <-> not $eps and tl-dnf($tau0, blocked, \X [: $vl2 | await $eps]))""")
  lazy val par_awt_nlst0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem_pre("await not last", pv_par_awt_nlst, sparam_eqlist(vl2mv, tau0mv), prop_simplifier_ext_fun _)
  lazy val par_awt_nlst: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_awt_nlst0)
  def par_awt_nlst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_awt_nlst0)(state)
}
