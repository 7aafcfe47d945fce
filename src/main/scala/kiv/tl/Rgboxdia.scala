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
 * Rules of the rely-guarantee box [: vl | Rely, Guar, INV, prog] Phi and diamond \<: vl | Rely, Guar, INV, Run, prog \> Phi
 * without exceptions: composition (the step rules of the first program), program formulas and the
 * sequential program constructs. Each rule is an equivalence lemma of the calculus.
 */
object Rgboxdia {

  /**
   * A disjunction in the program formula splits the box into two, joined by and.
   */
  private lazy val pv_rg_box_comp_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] $phi""")
  lazy val rg_box_comp_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox comp dis", pv_rg_box_comp_dis)
  lazy val rg_box_comp_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_dis0)
  def rg_box_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_rg_box_comp_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]; $beta] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]; $beta] $phi""")
  lazy val rg_box_comp_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox comp ex", pv_rg_box_comp_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $beta] and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  lazy val rg_box_comp_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_ex0)
  def rg_box_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_rg_box_comp_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta] $phi
            <-> true""")
  lazy val rg_box_comp_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox comp false", pv_rg_box_comp_false)
  lazy val rg_box_comp_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_false0)
  def rg_box_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_false0)(state)

  /**
   * A disjunction in the program formula splits the box into two, joined by and.
   */
  private lazy val pv_rg_box_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi""")
  lazy val rg_box_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox dis", pv_rg_box_dis)
  lazy val rg_box_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_dis0)
  def rg_box_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_rg_box_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] $phi""")
  lazy val rg_box_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox ex", pv_rg_box_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  lazy val rg_box_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ex0)
  def rg_box_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_rg_box_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false]] $phi
            <-> true""")
  lazy val rg_box_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox false", pv_rg_box_false)
  lazy val rg_box_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_false0)
  def rg_box_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_false0)(state)

  /**
   * The first program of a composition is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_comp_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] $Phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] $Phi)""")
  lazy val rg_box_comp_lem0 = prims_dnf(prims_lem("rgbox comp lem", pv_rg_box_comp_lem))
  def rg_box_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      rg_box_comp_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The first program ends now: in the last state of it (tau0, blck0) the rest beta runs.
   */
  private lazy val pv_rg_box_lastdnf_comp_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
  lazy val rg_box_lastdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox lastdnf comp", pv_rg_box_lastdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_box_lastdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_lastdnf_comp_h10)
  def rg_box_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_lastdnf_comp_h10)(state)

  /**
   * A step after which the first program has ended: the step keeps Guar and INV, and beta runs from the next state.
   */
  private lazy val pv_rg_box_comp_step_last_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X last)]; $beta] $Phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
  lazy val rg_box_comp_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox comp step last", pv_rg_box_comp_step_last_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_comp_step_last_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_step_last_h10)
  def rg_box_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_step_last_h10)(state)

  /**
   * A step of the first program: the step keeps Guar and INV, and the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_rg_box_comp_step_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]; $beta] $Phi)""")
  lazy val rg_box_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox comp step", pv_rg_box_comp_step_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_step_h10)
  def rg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_step_h10)(state)

  /**
   * The first program ends now: in the last state of it (tau0, blck0) the rest beta runs.
   */
  private lazy val pv_rg_box_lastdnf_comp_h2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi
            <-> (tl-dnf($tau0 and $blck0, true, \W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
  lazy val rg_box_lastdnf_comp_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox lastdnf comp", pv_rg_box_lastdnf_comp_h2,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_box_lastdnf_comp_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_lastdnf_comp_h20)
  def rg_box_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_lastdnf_comp_h20)(state)

  /**
   * A step after which the first program has ended: the step keeps Guar and INV, and beta runs from the next state.
   */
  private lazy val pv_rg_box_comp_step_last_h2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X last)]; $beta] $Phi
            <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi))""")
  lazy val rg_box_comp_step_last_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox comp step last", pv_rg_box_comp_step_last_h2,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_comp_step_last_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_step_last_h20)
  def rg_box_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_step_last_h20)(state)

  /**
   * A step of the first program: the step keeps Guar and INV, and the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_rg_box_comp_step_h2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi
            <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]; $beta] $Phi))""")
  lazy val rg_box_comp_step_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox comp step", pv_rg_box_comp_step_h2,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_comp_step_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_step_h20)
  def rg_box_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_step_h20)(state)

  /**
   * A weak next splits into the case where the first program ends now and the strong-next case.
   */
  private lazy val pv_rg_box_comp_wstep_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta] $Phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi""")
  lazy val rg_box_comp_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox comp wstep", pv_rg_box_comp_wstep_h)
  lazy val rg_box_comp_wstep_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_comp_wstep_h0)
  def rg_box_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_comp_wstep_h0)(state)

  /**
   * A program formula over the frame, used as program, is that program.
   */
  private lazy val pv_rg_box_progexpr_dual: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi""")
  lazy val rg_box_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox progexpr dual", pv_rg_box_progexpr_dual)
  lazy val rg_box_progexpr_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_progexpr_dual0)
  def rg_box_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_progexpr_dual0)(state)

  /**
   * A formula used as program, used as formula and again as program, is the formula as program.
   */
  private lazy val pv_rg_box_exprprog_dual: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | [PL $Phi0]]]] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] $Phi""")
  lazy val rg_box_exprprog_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exprprog dual", pv_rg_box_exprprog_dual)
  lazy val rg_box_exprprog_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_exprprog_dual0)
  def rg_box_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_exprprog_dual0)(state)

  /**
   * skip is one step that keeps the variables of the frame (tau0).
   */
  private lazy val pv_rg_box_skip: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, skip] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]] $Phi""")
  lazy val rg_box_skip0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox skip", pv_rg_box_skip,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_skip: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_skip0)
  def rg_box_skip_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_skip0)(state)

  /**
   * abort never ends: the box holds, the diamond (which needs an end) does not.
   */
  private lazy val pv_rg_box_abort: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, abort] $Phi
            <-> true""")
  lazy val rg_box_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox abort", pv_rg_box_abort)
  lazy val rg_box_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_abort0)
  def rg_box_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_abort0)(state)

  /**
   * pblocked is one blocked step that keeps the variables of the frame.
   */
  private lazy val pv_rg_box_pblocked: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, blocked, \X last)]] $Phi""")
  lazy val rg_box_pblocked0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox pblocked", pv_rg_box_pblocked,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_pblocked: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_pblocked0)
  def rg_box_pblocked_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_pblocked0)(state)

  /**
   * The test of if is a step that keeps the frame; then the branch of its value runs.
   */
  private lazy val pv_rg_box_if: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, if $eps then $alpha else $beta] $Phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha] $Phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]; $beta] $Phi""")
  lazy val rg_box_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox if", pv_rg_box_if,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_if0)
  def rg_box_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_if0)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_rg_box_itlif: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, if* $eps then $alpha else $beta] $Phi
            <-> ($eps -> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi) and (not $eps -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
  lazy val rg_box_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox itlif", pv_rg_box_itlif)
  lazy val rg_box_itlif: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_itlif0)
  def rg_box_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_itlif0)(state)

  /**
   * The test of while is a step that keeps the frame; the body and the loop follow when it holds, the loop ends otherwise.
   */
  private lazy val pv_rg_box_whl: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, while $eps do $alpha] $Phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha; while $eps do $alpha] $Phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]] $Phi""")
  lazy val rg_box_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox while", pv_rg_box_whl,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_whl0)
  def rg_box_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_whl0)(state)

  /**
   * while* tests without a step: the loop ends at once (the postcondition holds) when the test is false.
   */
  private lazy val pv_rg_box_itlwhl: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, while* $eps do $alpha] $Phi
            <-> ($eps -> [: $vl2 | $Rely, $Guar, $INV, $alpha; while* $eps do $alpha] $Phi) and (not $eps -> $Phi)""")
  lazy val rg_box_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox itlwhile", pv_rg_box_itlwhl)
  lazy val rg_box_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_itlwhl0)
  def rg_box_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_itlwhl0)(state)

  /**
   * The choice of or is a step that keeps the frame; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_rg_box_por: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha] $Phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $beta] $Phi""")
  lazy val rg_box_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox or", pv_rg_box_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_por0)
  def rg_box_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_por0)(state)

  /**
   * or* chooses without a step; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_rg_box_itlpor: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi""")
  lazy val rg_box_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox itlor", pv_rg_box_itlpor)
  lazy val rg_box_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_itlpor0)
  def rg_box_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_itlpor0)(state)

  /**
   * The program star runs the body zero or more times without a step of its own: the postcondition holds now and after each further run.
   */
  private lazy val pv_rg_box_pstar: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, pstar $alpha] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha; pstar $alpha] $Phi and $Phi""")
  lazy val rg_box_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox pstar", pv_rg_box_pstar)
  lazy val rg_box_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_pstar0)
  def rg_box_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_pstar0)(state)

  /**
   * await ends at once (without a step) when the condition holds; otherwise a blocked step that keeps the frame follows and the await stays.
   */
  private lazy val pv_rg_box_awt: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, await $eps] $Phi
            <->     ($eps -> $Phi)
                and (not $eps -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, blocked, \X last)]; await $eps] $Phi)""")
  lazy val rg_box_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox await", pv_rg_box_awt,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_box_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_awt0)
  def rg_box_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_awt0)(state)

  /**
   * An assignment is one step: the assigned variables get their values, the other variables of the frame keep theirs (tau0).
   */
  private lazy val pv_rg_box_assign: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $asg] $Phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]] $Phi""")
  lazy val rg_box_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox assign", pv_rg_box_assign,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val rg_box_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_assign0)
  def rg_box_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_assign0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0); the initialisation is a step that keeps the frame.
   */
  private lazy val pv_rg_box_let: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi
            <-> all $vl0. ($eqs0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] $Phi)""")
  lazy val rg_box_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox let", pv_rg_box_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val rg_box_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_let0)
  def rg_box_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_let0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0) (without a step).
   */
  private lazy val pv_rg_box_itllet: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, let* $vdl in $alpha] $Phi
            <-> all $vl0. ($eqs0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] $Phi)""")
  lazy val rg_box_itllet0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox itllet", pv_rg_box_itllet,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val rg_box_itllet: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_itllet0)
  def rg_box_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_itllet0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame.
   */
  private lazy val pv_rg_box_chs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha] $Phi
            <-> all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] $Phi)""")
  lazy val rg_box_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox chs", pv_rg_box_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_box_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_chs0)
  def rg_box_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_chs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step).
   */
  private lazy val pv_rg_box_itlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose* $vl with $eps in $alpha] $Phi
            <-> all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] $Phi)""")
  lazy val rg_box_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox itlchs", pv_rg_box_itlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_box_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_itlchs0)
  def rg_box_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_itlchs0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame; when there is none, the ifnone program runs.
   */
  private lazy val pv_rg_box_fullchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha ifnone $beta] $Phi
            <-> (all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] $Phi))
                and (not (ex $vl. $eps) -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $beta] $Phi)""")
  lazy val rg_box_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox fullchs", pv_rg_box_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_box_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_fullchs0)
  def rg_box_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_fullchs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step); when there is none, the ifnone program runs.
   */
  private lazy val pv_rg_box_fullitlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose* $vl with $eps in $alpha ifnone $beta] $Phi
            <-> (all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] $Phi))
                and (not (ex $vl. $eps) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
  lazy val rg_box_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox fullitlchs", pv_rg_box_fullitlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_box_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_fullitlchs0)
  def rg_box_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_fullitlchs0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_abort: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, abort] $Phi <-> true)""")
  lazy val rg_box_last_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last abort", pv_rg_box_last_abort)
  lazy val rg_box_last_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_abort0)
  def rg_box_last_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_abort0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_if: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $eps then $alpha else $beta] $Phi <-> true)""")
  lazy val rg_box_last_if0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last if", pv_rg_box_last_if)
  lazy val rg_box_last_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_if0)
  def rg_box_last_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_if0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_whl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, while $eps do $alpha] $Phi <-> true)""")
  lazy val rg_box_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last whl", pv_rg_box_last_whl)
  lazy val rg_box_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_whl0)
  def rg_box_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_whl0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_por: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi <-> true)""")
  lazy val rg_box_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last por", pv_rg_box_last_por)
  lazy val rg_box_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_por0)
  def rg_box_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_por0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_awt: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, await $eps] $Phi <-> ($eps -> $Phi))""")
  lazy val rg_box_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last awt", pv_rg_box_last_awt)
  lazy val rg_box_last_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_awt0)
  def rg_box_last_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_awt0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_assign: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $asg] $Phi <-> true)""")
  lazy val rg_box_last_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last assign", pv_rg_box_last_assign)
  lazy val rg_box_last_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_assign0)
  def rg_box_last_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_assign0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_let: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi <-> true)""")
  lazy val rg_box_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last let", pv_rg_box_last_let)
  lazy val rg_box_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_let0)
  def rg_box_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_let0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_box_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha ifnone $beta] $Phi <-> true)""")
  lazy val rg_box_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last fullchs", pv_rg_box_last_fullchs)
  lazy val rg_box_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_last_fullchs0)
  def rg_box_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_last_fullchs0)(state)

  /**
   * A disjunction in the program formula splits the dia into two, joined by and.
   */
  private lazy val pv_rg_dia_comp_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \> $phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \> $phi""")
  lazy val rg_dia_comp_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia comp dis", pv_rg_dia_comp_dis)
  lazy val rg_dia_comp_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_dis0)
  def rg_dia_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_comp_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0]; $beta \> $phi""")
  lazy val rg_dia_comp_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia comp ex", pv_rg_dia_comp_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $beta] and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_comp_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_ex0)
  def rg_dia_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_rg_dia_comp_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \> $phi
            <-> true""")
  lazy val rg_dia_comp_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia comp false", pv_rg_dia_comp_false)
  lazy val rg_dia_comp_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_false0)
  def rg_dia_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_false0)(state)

  /**
   * A disjunction in the program formula splits the dia into two, joined by and.
   */
  private lazy val pv_rg_dia_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \> $phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \> $phi""")
  lazy val rg_dia_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia dis", pv_rg_dia_dis)
  lazy val rg_dia_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_dis0)
  def rg_dia_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \> $phi""")
  lazy val rg_dia_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia ex", pv_rg_dia_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ex0)
  def rg_dia_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_rg_dia_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \> $phi
            <-> true""")
  lazy val rg_dia_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia false", pv_rg_dia_false)
  lazy val rg_dia_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_false0)
  def rg_dia_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_false0)(state)

  /**
   * The first program of a composition is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_comp_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> $Phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> $Phi)""")
  lazy val rg_dia_comp_lem0 = prims_dnf(prims_lem("rgdia comp lem", pv_rg_dia_comp_lem))
  def rg_dia_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      rg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The first program ends now: in the last state of it (tau0, blck0) the rest beta runs.
   */
  private lazy val pv_rg_dia_lastdnf_comp_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> $Phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
  lazy val rg_dia_lastdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia lastdnf comp", pv_rg_dia_lastdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_lastdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_lastdnf_comp_h10)
  def rg_dia_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_lastdnf_comp_h10)(state)

  /**
   * A step after which the first program has ended: the step keeps Guar and INV, and beta runs from the next state.
   */
  private lazy val pv_rg_dia_comp_step_last_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X last)]; $beta \> $Phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
  lazy val rg_dia_comp_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia comp step last", pv_rg_dia_comp_step_last_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_comp_step_last_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_step_last_h10)
  def rg_dia_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_step_last_h10)(state)

  /**
   * A step of the first program: the step keeps Guar and INV, and the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_rg_dia_comp_step_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0]; $beta \> $Phi)""")
  lazy val rg_dia_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia comp step", pv_rg_dia_comp_step_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_step_h10)
  def rg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_step_h10)(state)

  /**
   * The first program ends now: in the last state of it (tau0, blck0) the rest beta runs.
   */
  private lazy val pv_rg_dia_lastdnf_comp_h2: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> $Phi
            <-> (tl-dnf($tau0 and $blck0, true, \W true) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
  lazy val rg_dia_lastdnf_comp_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia lastdnf comp", pv_rg_dia_lastdnf_comp_h2,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_lastdnf_comp_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_lastdnf_comp_h20)
  def rg_dia_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_lastdnf_comp_h20)(state)

  /**
   * A step after which the first program has ended: the step keeps Guar and INV, and beta runs from the next state.
   */
  private lazy val pv_rg_dia_comp_step_last_h2: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X last)]; $beta \> $Phi
            <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi))""")
  lazy val rg_dia_comp_step_last_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia comp step last", pv_rg_dia_comp_step_last_h2,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_comp_step_last_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_step_last_h20)
  def rg_dia_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_step_last_h20)(state)

  /**
   * A step of the first program: the step keeps Guar and INV, and the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_rg_dia_comp_step_h2: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi
            <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0]; $beta \> $Phi))""")
  lazy val rg_dia_comp_step_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia comp step", pv_rg_dia_comp_step_h2,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_comp_step_h2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_step_h20)
  def rg_dia_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_step_h20)(state)

  /**
   * A weak next splits into the case where the first program ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_comp_wstep_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta \> $Phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> $Phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi""")
  lazy val rg_dia_comp_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia comp wstep", pv_rg_dia_comp_wstep_h)
  lazy val rg_dia_comp_wstep_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_comp_wstep_h0)
  def rg_dia_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_comp_wstep_h0)(state)

  /**
   * A program formula over the frame, used as program, is that program.
   */
  private lazy val pv_rg_dia_progexpr_dual: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi""")
  lazy val rg_dia_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia progexpr dual", pv_rg_dia_progexpr_dual)
  lazy val rg_dia_progexpr_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_progexpr_dual0)
  def rg_dia_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_progexpr_dual0)(state)

  /**
   * A formula used as program, used as formula and again as program, is the formula as program.
   */
  private lazy val pv_rg_dia_exprprog_dual: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | [PL $Phi0]]] \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \> $Phi""")
  lazy val rg_dia_exprprog_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exprprog dual", pv_rg_dia_exprprog_dual)
  lazy val rg_dia_exprprog_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_exprprog_dual0)
  def rg_dia_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_exprprog_dual0)(state)

  /**
   * skip is one step that keeps the variables of the frame (tau0).
   */
  private lazy val pv_rg_dia_skip: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)] \> $Phi""")
  lazy val rg_dia_skip0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia skip", pv_rg_dia_skip,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_skip: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_skip0)
  def rg_dia_skip_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_skip0)(state)

  /**
   * abort never ends: the box holds, the diamond (which needs an end) does not.
   */
  private lazy val pv_rg_dia_abort: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> $Phi
            <-> false""")
  lazy val rg_dia_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia abort", pv_rg_dia_abort)
  lazy val rg_dia_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_abort0)
  def rg_dia_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_abort0)(state)

  /**
   * pblocked is one blocked step that keeps the variables of the frame.
   */
  private lazy val pv_rg_dia_pblocked: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, blocked, \X last)] \> $Phi""")
  lazy val rg_dia_pblocked0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia pblocked", pv_rg_dia_pblocked,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_pblocked: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_pblocked0)
  def rg_dia_pblocked_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_pblocked0)(state)

  /**
   * The test of if is a step that keeps the frame; then the branch of its value runs.
   */
  private lazy val pv_rg_dia_if: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, if $eps then $alpha else $beta \> $Phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha \> $Phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]; $beta \> $Phi""")
  lazy val rg_dia_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia if", pv_rg_dia_if,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_if0)
  def rg_dia_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_if0)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_rg_dia_itlif: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, if* $eps then $alpha else $beta \> $Phi
            <-> ($eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi) and (not $eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
  lazy val rg_dia_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia itlif", pv_rg_dia_itlif)
  lazy val rg_dia_itlif: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_itlif0)
  def rg_dia_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_itlif0)(state)

  /**
   * The test of while is a step that keeps the frame; the body and the loop follow when it holds, the loop ends otherwise.
   */
  private lazy val pv_rg_dia_whl: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, while $eps do $alpha \> $Phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha; while $eps do $alpha \> $Phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)] \> $Phi""")
  lazy val rg_dia_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia while", pv_rg_dia_whl,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_whl0)
  def rg_dia_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_whl0)(state)

  /**
   * while* tests without a step: the loop ends at once (the postcondition holds) when the test is false.
   */
  private lazy val pv_rg_dia_itlwhl: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, while* $eps do $alpha \> $Phi
            <-> ($eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha; while* $eps do $alpha \> $Phi) and (not $eps -> $Phi)""")
  lazy val rg_dia_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia itlwhile", pv_rg_dia_itlwhl)
  lazy val rg_dia_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_itlwhl0)
  def rg_dia_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_itlwhl0)(state)

  /**
   * The choice of or is a step that keeps the frame; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_rg_dia_por: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> $Phi
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha \> $Phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $beta \> $Phi""")
  lazy val rg_dia_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia or", pv_rg_dia_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_por0)
  def rg_dia_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_por0)(state)

  /**
   * or* chooses without a step; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_rg_dia_itlpor: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
  lazy val rg_dia_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia itlor", pv_rg_dia_itlpor)
  lazy val rg_dia_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_itlpor0)
  def rg_dia_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_itlpor0)(state)

  /**
   * The program star runs the body zero or more times without a step of its own: the postcondition holds now and after each further run.
   */
  private lazy val pv_rg_dia_pstar: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, pstar $alpha \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha; pstar $alpha \> $Phi and $Phi""")
  lazy val rg_dia_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia pstar", pv_rg_dia_pstar)
  lazy val rg_dia_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_pstar0)
  def rg_dia_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_pstar0)(state)

  /**
   * await ends at once (without a step) when the condition holds; otherwise a blocked step that keeps the frame follows and the await stays.
   */
  private lazy val pv_rg_dia_awt: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, await $eps \> $Phi
            <->     ($eps -> $Phi)
                and (not $eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, blocked, \X last)]; await $eps \> $Phi)""")
  lazy val rg_dia_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia await", pv_rg_dia_awt,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val rg_dia_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_awt0)
  def rg_dia_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_awt0)(state)

  /**
   * An assignment is one step: the assigned variables get their values, the other variables of the frame keep theirs (tau0).
   */
  private lazy val pv_rg_dia_assign: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $asg \> $Phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)] \> $Phi""")
  lazy val rg_dia_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia assign", pv_rg_dia_assign,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val rg_dia_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_assign0)
  def rg_dia_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_assign0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0); the initialisation is a step that keeps the frame.
   */
  private lazy val pv_rg_dia_let: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> $Phi
            <-> all $vl0. ($eqs0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> $Phi)""")
  lazy val rg_dia_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia let", pv_rg_dia_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val rg_dia_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_let0)
  def rg_dia_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_let0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0) (without a step).
   */
  private lazy val pv_rg_dia_itllet: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl in $alpha \> $Phi
            <-> all $vl0. ($eqs0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> $Phi)""")
  lazy val rg_dia_itllet0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia itllet", pv_rg_dia_itllet,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val rg_dia_itllet: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_itllet0)
  def rg_dia_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_itllet0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame.
   */
  private lazy val pv_rg_dia_chs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha \> $Phi
            <-> all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> $Phi)""")
  lazy val rg_dia_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia chs", pv_rg_dia_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_dia_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_chs0)
  def rg_dia_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_chs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step).
   */
  private lazy val pv_rg_dia_itlchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $eps in $alpha \> $Phi
            <-> all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> $Phi)""")
  lazy val rg_dia_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia itlchs", pv_rg_dia_itlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_dia_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_itlchs0)
  def rg_dia_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_itlchs0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame; when there is none, the ifnone program runs.
   */
  private lazy val pv_rg_dia_fullchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha ifnone $beta \> $Phi
            <-> (all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> $Phi))
                and (not (ex $vl. $eps) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $beta \> $Phi)""")
  lazy val rg_dia_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia fullchs", pv_rg_dia_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_dia_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_fullchs0)
  def rg_dia_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_fullchs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step); when there is none, the ifnone program runs.
   */
  private lazy val pv_rg_dia_fullitlchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $eps in $alpha ifnone $beta \> $Phi
            <-> (all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> $Phi))
                and (not (ex $vl. $eps) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
  lazy val rg_dia_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia fullitlchs", pv_rg_dia_fullitlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val rg_dia_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_fullitlchs0)
  def rg_dia_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_fullitlchs0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_abort: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> $Phi <-> false)""")
  lazy val rg_dia_last_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last abort", pv_rg_dia_last_abort)
  lazy val rg_dia_last_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_abort0)
  def rg_dia_last_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_abort0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_if: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, if $eps then $alpha else $beta \> $Phi <-> false)""")
  lazy val rg_dia_last_if0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last if", pv_rg_dia_last_if)
  lazy val rg_dia_last_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_if0)
  def rg_dia_last_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_if0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_whl: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, while $eps do $alpha \> $Phi <-> false)""")
  lazy val rg_dia_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last whl", pv_rg_dia_last_whl)
  lazy val rg_dia_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_whl0)
  def rg_dia_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_whl0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_por: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> $Phi <-> false)""")
  lazy val rg_dia_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last por", pv_rg_dia_last_por)
  lazy val rg_dia_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_por0)
  def rg_dia_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_por0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_awt: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, await $eps \> $Phi <-> ($eps and $Phi))""")
  lazy val rg_dia_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last awt", pv_rg_dia_last_awt)
  lazy val rg_dia_last_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_awt0)
  def rg_dia_last_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_awt0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_assign: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $asg \> $Phi <-> false)""")
  lazy val rg_dia_last_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last assign", pv_rg_dia_last_assign)
  lazy val rg_dia_last_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_assign0)
  def rg_dia_last_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_assign0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_let: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> $Phi <-> false)""")
  lazy val rg_dia_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last let", pv_rg_dia_last_let)
  lazy val rg_dia_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_let0)
  def rg_dia_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_let0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_rg_dia_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha ifnone $beta \> $Phi <-> false)""")
  lazy val rg_dia_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last fullchs", pv_rg_dia_last_fullchs)
  lazy val rg_dia_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_last_fullchs0)
  def rg_dia_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_last_fullchs0)(state)

  /**
   * An atomic block in a rely-guarantee box: see RGbasic.rg_atomic_fun.
   */
  def prg_rgbox_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rg_atomic_fun(true)(state)

  /**
   * An atomic block in a rely-guarantee diamond: see RGbasic.rg_atomic_fun.
   */
  def prg_rgdia_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rg_atomic_fun(false)(state)
}
