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
 * Rules of ITL with exceptions for programs as formulas [: vl | prog]: the steps of compositions and
 * of try whose first part ends with or without an exception.
 */
object ExcITL {

  /**
   * The first part ends in the next state without an exception: beta starts there.
   */
  private lazy val pv_excitl_comp_step_no_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | $beta])""")
  lazy val excitl_comp_step_no_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc comp step no lastexc", pv_excitl_comp_step_no_lastexc_h)
  lazy val excitl_comp_step_no_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_comp_step_no_lastexc_h0)
  def excitl_comp_step_no_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_comp_step_no_lastexc_h0)(state)

  /**
   * The first part ends in the next state with an exception: beta is skipped, the whole program ends with it.
   */
  private lazy val pv_excitl_comp_step_any_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta]
            <-> tl-dnf($tau, $blck, \X (last and lastexc()))""")
  lazy val excitl_comp_step_any_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc comp step any lastexc", pv_excitl_comp_step_any_lastexc_h)
  lazy val excitl_comp_step_any_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_comp_step_any_lastexc_h0)
  def excitl_comp_step_any_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_comp_step_any_lastexc_h0)(state)

  /**
   * The first part ends in the next state with the exception op: beta is skipped.
   */
  private lazy val pv_excitl_comp_step_op_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta]
            <-> tl-dnf($tau, $blck, \X (last and lastexc($op)))""")
  lazy val excitl_comp_step_op_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc comp step op lastexc", pv_excitl_comp_step_op_lastexc_h)
  lazy val excitl_comp_step_op_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_comp_step_op_lastexc_h0)
  def excitl_comp_step_op_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_comp_step_op_lastexc_h0)(state)

  /**
   * The first part ends now with an exception: beta is skipped.
   */
  private lazy val pv_excitl_comp_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last and lastexc())]; $beta]
            <-> $tau0 and $blck0 and lastexc()""")
  lazy val excitl_comp_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc comp lastexc", pv_excitl_comp_lastexc_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val excitl_comp_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_comp_lastexc_h0)
  def excitl_comp_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_comp_lastexc_h0)(state)

  /**
   * The first part ends now without an exception: beta starts.
   */
  private lazy val pv_excitl_comp_last_no_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta]
            <-> $tau0 and $blck0 and not lastexc() and [: $vl2 | $beta]""")
  lazy val excitl_comp_last_no_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc comp last no lastexc", pv_excitl_comp_last_no_lastexc_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val excitl_comp_last_no_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_comp_last_no_lastexc_h0)
  def excitl_comp_last_no_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_comp_last_no_lastexc_h0)(state)

  /**
   * The body of a try is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_excitl_try_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | try { $alpha1 } catch { $ehl }] -> [: $vl2 | try { $alpha2 } catch { $ehl }])""")
  lazy val excitl_try_lem0 = prims_dnf(prims_lem("exc try lem", pv_excitl_try_lem))
  def excitl_try_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excitl_try_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      excitl_try_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * A disjunction in the body of a try.
   */
  private lazy val pv_excitl_try_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL $Phi1 or $Phi2] } catch { $ehl }]
            <-> [: $vl2 | try { [PL $Phi1] } catch { $ehl }] or [: $vl2 | try { [PL $Phi2] } catch { $ehl }]""")
  lazy val excitl_try_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc try dis", pv_excitl_try_dis)
  lazy val excitl_try_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_dis0)
  def excitl_try_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_dis0)(state)

  /**
   * An existential in the body of a try (vl renamed away from the handlers).
   */
  private lazy val pv_excitl_try_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL ex $vl. $Phi] } catch { $ehl }]
            <-> ex $vl0. [: $vl2 | try { [PL $Phi0] } catch { $ehl }]""")
  lazy val excitl_try_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc try ex", pv_excitl_try_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | try { [PL true] } catch { $ehl }]"""), vl0mv, bigphi0mv))
  lazy val excitl_try_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_ex0)
  def excitl_try_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_ex0)(state)

  /**
   * A body without run.
   */
  private lazy val pv_excitl_try_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL false] } catch { $ehl }]
            <-> false""")
  lazy val excitl_try_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc try false", pv_excitl_try_false)
  lazy val excitl_try_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_false0)
  def excitl_try_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_false0)(state)

  /**
   * The body ends in the next state without an exception: so does the try.
   */
  private lazy val pv_excitl_try_step_no_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl }]
            <-> tl-dnf($tau, $blck, \X (last and not lastexc()))""")
  lazy val excitl_try_step_no_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc try step no lastexc", pv_excitl_try_step_no_lastexc_h)
  lazy val excitl_try_step_no_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_step_no_lastexc_h0)
  def excitl_try_step_no_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_step_no_lastexc_h0)(state)

  /**
   * The body ends in the next state with the exception op: its handler runs from there (or the try ends with op when none catches it).
   */
  private lazy val pv_excitl_try_step_op_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl }]
            <-> tl-dnf($tau, $blck, \X $Phi0)""")
  lazy val excitl_try_step_op_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc try step op lastexc", pv_excitl_try_step_op_lastexc_h,
                sparam_try_handler(vl2mv, ehlmv, opmv, bigphi0mv))
  lazy val excitl_try_step_op_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_step_op_lastexc_h0)
  def excitl_try_step_op_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_step_op_lastexc_h0)(state)

  /**
   * A step of the body is a step of the try.
   */
  private lazy val pv_excitl_try_step_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl }]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | try { [PL $Phi0] } catch { $ehl }])""")
  lazy val excitl_try_step_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc try step", pv_excitl_try_step_h)
  lazy val excitl_try_step_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_step_h0)
  def excitl_try_step_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_step_h0)(state)

  /**
   * The body ends now without an exception: so does the try.
   */
  private lazy val pv_excitl_try_last_no_lastexc_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, last and not lastexc())] } catch { $ehl }]
            <-> $tau0 and $blck0 and not lastexc()""")
  lazy val excitl_try_last_no_lastexc_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc try last", pv_excitl_try_last_no_lastexc_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val excitl_try_last_no_lastexc_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excitl_try_last_no_lastexc_h0)
  def excitl_try_last_no_lastexc_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excitl_try_last_no_lastexc_h0)(state)
}
