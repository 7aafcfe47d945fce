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
 * Rules of the rely-guarantee box and diamond with exception specifications (Phi; esl) for a
 * composition: the step rules of its first program, with and without a pending exception.
 */
object RGcomp {

  /**
   * The first program ends now: without a pending exception beta runs; with one, beta is skipped and the postcondition of the exception holds.
   */
  private lazy val pv_excrg_box_lastdnf_comp_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
            <->     ($tau0 and $blck0 and not lastexc() -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
                and ($tau0 and $blck0 and lastexc() -> $Phi0)""")
  lazy val excrg_box_lastdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc lastdnf comp", pv_excrg_box_lastdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  lazy val excrg_box_lastdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_lastdnf_comp_h10)
  def excrg_box_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_lastdnf_comp_h10)(state)

  /**
   * The first program ends now without an exception: beta runs.
   */
  private lazy val pv_excrg_box_lastnoexcdnf_comp_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  lazy val excrg_box_lastnoexcdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc lastnoexcdnf comp", pv_excrg_box_lastnoexcdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val excrg_box_lastnoexcdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_lastnoexcdnf_comp_h10)
  def excrg_box_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_lastnoexcdnf_comp_h10)(state)

  /**
   * A step after which the first program has ended: beta runs unless an exception is pending, then its postcondition holds.
   */
  private lazy val pv_excrg_box_comp_step_last_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X last)]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X ((not lastexc() -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)) and (lastexc() -> $Phi0)))""")
  lazy val excrg_box_comp_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp step last", pv_excrg_box_comp_step_last_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  lazy val excrg_box_comp_step_last_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_step_last_h10)
  def excrg_box_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_step_last_h10)(state)

  /**
   * A step after which the first program has ended without an exception: beta runs from the next state.
   */
  private lazy val pv_excrg_box_comp_step_no_lastexc_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  lazy val excrg_box_comp_step_no_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp step no lastexc", pv_excrg_box_comp_step_no_lastexc_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_box_comp_step_no_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_step_no_lastexc_h10)
  def excrg_box_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_step_no_lastexc_h10)(state)

  /**
   * A step after which the first program has ended with an exception: beta is skipped, the postcondition of the exception holds.
   */
  private lazy val pv_excrg_box_comp_step_any_lastexc_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X (lastexc() and $Phi0))""")
  lazy val excrg_box_comp_step_any_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp step any lastexc", pv_excrg_box_comp_step_any_lastexc_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  lazy val excrg_box_comp_step_any_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_step_any_lastexc_h10)
  def excrg_box_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_step_any_lastexc_h10)(state)

  /**
   * A step after which the first program has ended with the exception op: beta is skipped, the postcondition of esl for op holds.
   */
  private lazy val pv_excrg_box_comp_step_op_lastexc_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X $Phi0)""")
  lazy val excrg_box_comp_step_op_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp step op lastexc", pv_excrg_box_comp_step_op_lastexc_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  lazy val excrg_box_comp_step_op_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_step_op_lastexc_h10)
  def excrg_box_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_step_op_lastexc_h10)(state)

  /**
   * A step after which a program runs: it is composed with beta again.
   */
  private lazy val pv_excrg_box_comp_stepprog_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha; $beta] ($Phi; $esl))""")
  lazy val excrg_box_comp_stepprog_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp stepprog", pv_excrg_box_comp_stepprog_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_box_comp_stepprog_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_stepprog_h10)
  def excrg_box_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_stepprog_h10)(state)

  /**
   * A step of the first program: the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_excrg_box_comp_step_h1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]; $beta] ($Phi; $esl))""")
  lazy val excrg_box_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp step", pv_excrg_box_comp_step_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_box_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_step_h10)
  def excrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_step_h10)(state)

  /**
   * A weak next splits into the case where the first program ends now and the strong-next case.
   */
  private lazy val pv_excrg_box_comp_wstep_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta] ($Phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl)""")
  lazy val excrg_box_comp_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc comp wstep", pv_excrg_box_comp_wstep_h)
  lazy val excrg_box_comp_wstep_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_wstep_h0)
  def excrg_box_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_wstep_h0)(state)

  /**
   * In the last state the first program cannot make its step: the box holds, the diamond not.
   */
  private lazy val pv_exclastrg_box_comp_step_h1: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl) <-> true)""")
  lazy val exclastrg_box_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last comp step", pv_exclastrg_box_comp_step_h1)
  lazy val exclastrg_box_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(exclastrg_box_comp_step_h10)
  def exclastrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(exclastrg_box_comp_step_h10)(state)

  /**
   * The first program ends now: without a pending exception beta runs; with one, beta is skipped and the postcondition of the exception holds.
   */
  private lazy val pv_excrg_dia_lastdnf_comp_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
            <->     ($tau0 and $blck0 and not lastexc() -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))
                and ($tau0 and $blck0 and lastexc() -> $Phi0)""")
  lazy val excrg_dia_lastdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc lastdnf comp", pv_excrg_dia_lastdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  lazy val excrg_dia_lastdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_lastdnf_comp_h10)
  def excrg_dia_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_lastdnf_comp_h10)(state)

  /**
   * The first program ends now without an exception: beta runs.
   */
  private lazy val pv_excrg_dia_lastnoexcdnf_comp_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \> ($Phi; $esl)
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_lastnoexcdnf_comp_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc lastnoexcdnf comp", pv_excrg_dia_lastnoexcdnf_comp_h1,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val excrg_dia_lastnoexcdnf_comp_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_lastnoexcdnf_comp_h10)
  def excrg_dia_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_lastnoexcdnf_comp_h10)(state)

  /**
   * A step after which the first program has ended: beta runs unless an exception is pending, then its postcondition holds.
   */
  private lazy val pv_excrg_dia_comp_step_last_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X last)]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X ((not lastexc() -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)) and (lastexc() -> $Phi0)))""")
  lazy val excrg_dia_comp_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp step last", pv_excrg_dia_comp_step_last_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  lazy val excrg_dia_comp_step_last_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_step_last_h10)
  def excrg_dia_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_step_last_h10)(state)

  /**
   * A step after which the first program has ended without an exception: beta runs from the next state.
   */
  private lazy val pv_excrg_dia_comp_step_no_lastexc_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_comp_step_no_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp step no lastexc", pv_excrg_dia_comp_step_no_lastexc_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_dia_comp_step_no_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_step_no_lastexc_h10)
  def excrg_dia_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_step_no_lastexc_h10)(state)

  /**
   * A step after which the first program has ended with an exception: beta is skipped, the postcondition of the exception holds.
   */
  private lazy val pv_excrg_dia_comp_step_any_lastexc_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X (lastexc() and $Phi0))""")
  lazy val excrg_dia_comp_step_any_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp step any lastexc", pv_excrg_dia_comp_step_any_lastexc_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  lazy val excrg_dia_comp_step_any_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_step_any_lastexc_h10)
  def excrg_dia_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_step_any_lastexc_h10)(state)

  /**
   * A step after which the first program has ended with the exception op: beta is skipped, the postcondition of esl for op holds.
   */
  private lazy val pv_excrg_dia_comp_step_op_lastexc_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X $Phi0)""")
  lazy val excrg_dia_comp_step_op_lastexc_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp step op lastexc", pv_excrg_dia_comp_step_op_lastexc_h1,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  lazy val excrg_dia_comp_step_op_lastexc_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_step_op_lastexc_h10)
  def excrg_dia_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_step_op_lastexc_h10)(state)

  /**
   * A step after which a program runs: it is composed with beta again.
   */
  private lazy val pv_excrg_dia_comp_stepprog_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha; $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_comp_stepprog_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp stepprog", pv_excrg_dia_comp_stepprog_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_dia_comp_stepprog_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_stepprog_h10)
  def excrg_dia_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_stepprog_h10)(state)

  /**
   * A step of the first program: the rest Phi0; beta runs from the next state.
   */
  private lazy val pv_excrg_dia_comp_step_h1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl)
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0]; $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp step", pv_excrg_dia_comp_step_h1,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val excrg_dia_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_step_h10)
  def excrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_step_h10)(state)

  /**
   * A weak next splits into the case where the first program ends now and the strong-next case.
   */
  private lazy val pv_excrg_dia_comp_wstep_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta \> ($Phi; $esl)
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl)""")
  lazy val excrg_dia_comp_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc comp wstep", pv_excrg_dia_comp_wstep_h)
  lazy val excrg_dia_comp_wstep_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_wstep_h0)
  def excrg_dia_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_wstep_h0)(state)

  /**
   * In the last state the first program cannot make its step: the box holds, the diamond not.
   */
  private lazy val pv_exclastrg_dia_comp_step_h1: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl) <-> false)""")
  lazy val exclastrg_dia_comp_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last comp step", pv_exclastrg_dia_comp_step_h1)
  lazy val exclastrg_dia_comp_step_h1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(exclastrg_dia_comp_step_h10)
  def exclastrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(exclastrg_dia_comp_step_h10)(state)
}
