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
 * Rules of the fair interleaving alpha || beta of programs as formulas [: vl | prog] (with the
 * precedence markers <||, ||>, <||b, ||b>).
 */
object Wfpar {

  /**
   * Either component makes the next step.
   */
  private lazy val pv_par_ilv: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha || $beta]
            <-> [: $vl2 | $alpha <|| $beta]
                or [: $vl2 | $alpha ||> $beta]""")
  lazy val par_ilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par split", pv_par_ilv)
  lazy val par_ilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilv0)
  def par_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_par_ilv_blck_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] || $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] ||> $beta]""")
  lazy val par_ilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked 1", pv_par_ilv_blck_1)
  lazy val par_ilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilv_blck_10)
  def par_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_par_ilv_blck_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha || [PL tl-dnf($tau, blocked, $Phi0)]]
            <-> [: $vl2 | $alpha <|| [PL tl-dnf($tau, blocked, $Phi0)]]""")
  lazy val par_ilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked 2", pv_par_ilv_blck_2)
  lazy val par_ilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilv_blck_20)
  def par_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilv_blck_20)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_par_ilvl_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2] <|| $beta]
            <-> [: $vl2 | [PL $Phi1] <|| $beta] or [: $vl2 | [PL $Phi2] <|| $beta]""")
  lazy val par_ilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par dis", pv_par_ilvl_dis)
  lazy val par_ilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_dis0)
  def par_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_par_ilvl_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL ex $vl. $Phi] <|| $beta]
            <-> ex $vl0. [: $vl2 | [PL $Phi0] <|| $beta]""")
  lazy val par_ilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par ex", pv_par_ilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta]"""), vl0mv, bigphi0mv))
  lazy val par_ilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_ex0)
  def par_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_par_ilvl_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL false] <|| $beta]
            <-> false""")
  lazy val par_ilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par false", pv_par_ilvl_false)
  lazy val par_ilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_false0)
  def par_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_ilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1 <|| $beta] -> [: $vl2 | $alpha2 <|| $beta])""")
  lazy val par_ilvl_lem0 = prims_dnf(prims_lem("par l lem", pv_par_ilvl_lem))
  def par_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_ilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_par_ilvl_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last)] <|| $beta]
            <-> $tau0 and $blck0 and [: $vl2 | $beta]""")
  lazy val par_ilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par last", pv_par_ilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_ilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_lst_h0)
  def par_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_par_ilvl_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, not blocked, \X $Phi0)] <|| $beta]
            <-> tl-dnf($tau, not blocked, \X [: $vl2 | [PL $Phi0] || $beta])""")
  lazy val par_ilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par step", pv_par_ilvl_stp_h)
  lazy val par_ilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_stp_h0)
  def par_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_par_ilvl_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi0)] <|| $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, $blck, last)] <|| $beta]
                or [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <|| $beta]""")
  lazy val par_ilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par weak step", pv_par_ilvl_wstp_h)
  lazy val par_ilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_wstp_h0)
  def par_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_par_ilvl_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, true, $Phi0)] <|| $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] <|| $beta]
                or [: $vl2 | [PL tl-dnf($tau, not blocked, $Phi0)] <|| $beta]""")
  lazy val par_ilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked split", pv_par_ilvl_blck_h)
  lazy val par_ilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_blck_h0)
  def par_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_par_ilvl_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, blocked, \X $Phi0)] <|| $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, \X $Phi0)] ||b> $beta]""")
  lazy val par_ilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked step", pv_par_ilvl_bstp_h)
  lazy val par_ilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvl_bstp_h0)
  def par_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_par_ilvr_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL $Phi1 or $Phi2]]
            <-> [: $vl2 | $alpha ||> [PL $Phi1]] or [: $vl2 | $alpha ||> [PL $Phi2]]""")
  lazy val par_ilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par dis", pv_par_ilvr_dis)
  lazy val par_ilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_dis0)
  def par_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_par_ilvr_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL ex $vl. $Phi]]
            <-> ex $vl0. [: $vl2 | $alpha ||> [PL $Phi0]]""")
  lazy val par_ilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par ex", pv_par_ilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha]"""), vl0mv, bigphi0mv))
  lazy val par_ilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_ex0)
  def par_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_par_ilvr_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL false]]
            <-> false""")
  lazy val par_ilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par false", pv_par_ilvr_false)
  lazy val par_ilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_false0)
  def par_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_ilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha ||> $alpha1] -> [: $vl2 | $alpha ||> $alpha2])""")
  lazy val par_ilvr_lem0 = prims_dnf(prims_lem("par r lem", pv_par_ilvr_lem))
  def par_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_ilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_par_ilvr_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL tl-dnf($tau, $blck, last)]]
            <-> $tau0 and $blck0 and [: $vl2 | $alpha]""")
  lazy val par_ilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par last", pv_par_ilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_ilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_lst_h0)
  def par_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_par_ilvr_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL tl-dnf($tau, not blocked, \X $Phi0)]]
            <-> tl-dnf($tau, not blocked, \X [: $vl2 | $alpha || [PL $Phi0]])""")
  lazy val par_ilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par step", pv_par_ilvr_stp_h)
  lazy val par_ilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_stp_h0)
  def par_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_par_ilvr_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL tl-dnf($tau, $blck, \W $Phi0)]]
            <-> [: $vl2 | $alpha ||> [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $alpha ||> [PL tl-dnf($tau, $blck, \X $Phi0)]]""")
  lazy val par_ilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par weak step", pv_par_ilvr_wstp_h)
  lazy val par_ilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_wstp_h0)
  def par_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_par_ilvr_blck_h_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL tl-dnf($tau, true, $Phi0)]]
            <-> [: $vl2 | $alpha ||> [PL tl-dnf($tau, blocked, $Phi0)]]
                or [: $vl2 | $alpha ||> [PL tl-dnf($tau, not blocked, $Phi0)]]""")
  lazy val par_ilvr_blck_h_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked split", pv_par_ilvr_blck_h_1)
  lazy val par_ilvr_blck_h_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_blck_h_10)
  def par_ilvr_blck_h_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_blck_h_10)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_par_ilvr_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||> [PL tl-dnf($tau, blocked, \X $Phi0)]]
            <-> [: $vl2 | $alpha <||b [PL tl-dnf($tau, blocked, \X $Phi0)]]""")
  lazy val par_ilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par blocked step", pv_par_ilvr_bstp_h)
  lazy val par_ilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvr_bstp_h0)
  def par_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_par_ilvlb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2] <||b $beta]
            <-> [: $vl2 | [PL $Phi1] <||b $beta] or [: $vl2 | [PL $Phi2] <||b $beta]""")
  lazy val par_ilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par dis", pv_par_ilvlb_dis)
  lazy val par_ilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_dis0)
  def par_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_par_ilvlb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL ex $vl. $Phi] <||b $beta]
            <-> ex $vl0. [: $vl2 | [PL $Phi0] <||b $beta]""")
  lazy val par_ilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par ex", pv_par_ilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta]"""), vl0mv, bigphi0mv))
  lazy val par_ilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_ex0)
  def par_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_par_ilvlb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL false] <||b $beta]
            <-> false""")
  lazy val par_ilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par false", pv_par_ilvlb_false)
  lazy val par_ilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_false0)
  def par_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_ilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1 <||b $beta] -> [: $vl2 | $alpha2 <||b $beta])""")
  lazy val par_ilvlb_lem0 = prims_dnf(prims_lem("par lb lem", pv_par_ilvlb_lem))
  def par_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_ilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_par_ilvlb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last)] <||b $beta]
            <-> $tau0 and $blck0 and [: $vl2 | $beta]""")
  lazy val par_ilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par last", pv_par_ilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_ilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_lst_h0)
  def par_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_par_ilvlb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi0] || $beta])""")
  lazy val par_ilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par step", pv_par_ilvlb_stp_h)
  lazy val par_ilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_stp_h0)
  def par_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_par_ilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi0)] <||b $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, $blck, last)] <||b $beta]
                or [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta]""")
  lazy val par_ilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par weak step", pv_par_ilvlb_wstp_h)
  lazy val par_ilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvlb_wstp_h0)
  def par_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_par_ilvrb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL $Phi1 or $Phi2]]
            <-> [: $vl2 | $alpha ||b> [PL $Phi1]] or [: $vl2 | $alpha ||b> [PL $Phi2]]""")
  lazy val par_ilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par dis", pv_par_ilvrb_dis)
  lazy val par_ilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_dis0)
  def par_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_par_ilvrb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL ex $vl. $Phi]]
            <-> ex $vl0. [: $vl2 | $alpha ||b> [PL $Phi0]]""")
  lazy val par_ilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par ex", pv_par_ilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha]"""), vl0mv, bigphi0mv))
  lazy val par_ilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_ex0)
  def par_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_par_ilvrb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL false]]
            <-> false""")
  lazy val par_ilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par false", pv_par_ilvrb_false)
  lazy val par_ilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_false0)
  def par_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_par_ilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha ||b> $alpha1] -> [: $vl2 | $alpha ||b> $alpha2])""")
  lazy val par_ilvrb_lem0 = prims_dnf(prims_lem("par rb lem", pv_par_ilvrb_lem))
  def par_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      par_ilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_par_ilvrb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL tl-dnf($tau, $blck, last)]]
            <-> $tau0 and $blck0 and [: $vl2 | $alpha]""")
  lazy val par_ilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("par last", pv_par_ilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val par_ilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_lst_h0)
  def par_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_par_ilvrb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)]]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | $alpha || [PL $Phi0]])""")
  lazy val par_ilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par step", pv_par_ilvrb_stp_h)
  lazy val par_ilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_stp_h0)
  def par_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_par_ilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||b> [PL tl-dnf($tau, $blck, \W $Phi0)]]
            <-> [: $vl2 | $alpha ||b> [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)]]""")
  lazy val par_ilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("par weak step", pv_par_ilvrb_wstp_h)
  lazy val par_ilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(par_ilvrb_wstp_h0)
  def par_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(par_ilvrb_wstp_h0)(state)
}
