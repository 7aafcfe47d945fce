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
 * Rules of the non-fair interleaving alpha ||nf beta of programs as formulas [: vl | prog].
 */
object Nfpar {

  /**
   * Either component makes the next step.
   */
  private lazy val pv_nfpar_nfilv: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf $beta]
            <-> [: $vl2 | $alpha <||nf $beta]
                or [: $vl2 | $alpha ||nf> $beta]""")
  lazy val nfpar_nfilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar split", pv_nfpar_nfilv)
  lazy val nfpar_nfilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilv0)
  def nfpar_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_nfpar_nfilv_blck_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] ||nf $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] ||nf> $beta]""")
  lazy val nfpar_nfilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked 1", pv_nfpar_nfilv_blck_1)
  lazy val nfpar_nfilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilv_blck_10)
  def nfpar_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_nfpar_nfilv_blck_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf [PL tl-dnf($tau, blocked, $Phi0)]]
            <-> [: $vl2 | $alpha <||nf [PL tl-dnf($tau, blocked, $Phi0)]]""")
  lazy val nfpar_nfilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked 2", pv_nfpar_nfilv_blck_2)
  lazy val nfpar_nfilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilv_blck_20)
  def nfpar_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilv_blck_20)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_nfpar_nfilvl_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2] <||nf $beta]
            <-> [: $vl2 | [PL $Phi1] <||nf $beta] or [: $vl2 | [PL $Phi2] <||nf $beta]""")
  lazy val nfpar_nfilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar dis", pv_nfpar_nfilvl_dis)
  lazy val nfpar_nfilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_dis0)
  def nfpar_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_nfpar_nfilvl_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL ex $vl. $Phi] <||nf $beta]
            <-> ex $vl0. [: $vl2 | [PL $Phi0] <||nf $beta]""")
  lazy val nfpar_nfilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar ex", pv_nfpar_nfilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta]"""), vl0mv, bigphi0mv))
  lazy val nfpar_nfilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_ex0)
  def nfpar_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_nfpar_nfilvl_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL false] <||nf $beta]
            <-> false""")
  lazy val nfpar_nfilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar false", pv_nfpar_nfilvl_false)
  lazy val nfpar_nfilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_false0)
  def nfpar_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_nfpar_nfilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1 <||nf $beta] -> [: $vl2 | $alpha2 <||nf $beta])""")
  lazy val nfpar_nfilvl_lem0 = prims_dnf(prims_lem("nfpar l lem", pv_nfpar_nfilvl_lem))
  def nfpar_nfilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      nfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_nfpar_nfilvl_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last)] <||nf $beta]
            <-> $tau0 and $blck0 and [: $vl2 | $beta]""")
  lazy val nfpar_nfilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar last", pv_nfpar_nfilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val nfpar_nfilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_lst_h0)
  def nfpar_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_nfpar_nfilvl_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, not blocked, \X $Phi0)] <||nf $beta]
            <-> tl-dnf($tau, not blocked, \X [: $vl2 | [PL $Phi0] ||nf $beta])""")
  lazy val nfpar_nfilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar step", pv_nfpar_nfilvl_stp_h)
  lazy val nfpar_nfilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_stp_h0)
  def nfpar_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_nfpar_nfilvl_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi0)] <||nf $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, $blck, last)] <||nf $beta]
                or [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <||nf $beta]""")
  lazy val nfpar_nfilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar weak step", pv_nfpar_nfilvl_wstp_h)
  lazy val nfpar_nfilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_wstp_h0)
  def nfpar_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_nfpar_nfilvl_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, true, $Phi0)] <||nf $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, $Phi0)] <||nf $beta]
                or [: $vl2 | [PL tl-dnf($tau, not blocked, $Phi0)] <||nf $beta]""")
  lazy val nfpar_nfilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked split", pv_nfpar_nfilvl_blck_h)
  lazy val nfpar_nfilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_blck_h0)
  def nfpar_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_nfpar_nfilvl_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, blocked, \X $Phi0)] <||nf $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, blocked, \X $Phi0)] ||nfb> $beta]""")
  lazy val nfpar_nfilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked step", pv_nfpar_nfilvl_bstp_h)
  lazy val nfpar_nfilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvl_bstp_h0)
  def nfpar_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_nfpar_nfilvr_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL $Phi1 or $Phi2]]
            <-> [: $vl2 | $alpha ||nf> [PL $Phi1]] or [: $vl2 | $alpha ||nf> [PL $Phi2]]""")
  lazy val nfpar_nfilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar dis", pv_nfpar_nfilvr_dis)
  lazy val nfpar_nfilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_dis0)
  def nfpar_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_nfpar_nfilvr_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL ex $vl. $Phi]]
            <-> ex $vl0. [: $vl2 | $alpha ||nf> [PL $Phi0]]""")
  lazy val nfpar_nfilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar ex", pv_nfpar_nfilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha]"""), vl0mv, bigphi0mv))
  lazy val nfpar_nfilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_ex0)
  def nfpar_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_nfpar_nfilvr_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL false]]
            <-> false""")
  lazy val nfpar_nfilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar false", pv_nfpar_nfilvr_false)
  lazy val nfpar_nfilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_false0)
  def nfpar_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_nfpar_nfilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha ||nf> $alpha1] -> [: $vl2 | $alpha ||nf> $alpha2])""")
  lazy val nfpar_nfilvr_lem0 = prims_dnf(prims_lem("nfpar r lem", pv_nfpar_nfilvr_lem))
  def nfpar_nfilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      nfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_nfpar_nfilvr_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL tl-dnf($tau, $blck, last)]]
            <-> $tau0 and $blck0 and [: $vl2 | $alpha]""")
  lazy val nfpar_nfilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar last", pv_nfpar_nfilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val nfpar_nfilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_lst_h0)
  def nfpar_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_nfpar_nfilvr_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL tl-dnf($tau, not blocked, \X $Phi0)]]
            <-> tl-dnf($tau, not blocked, \X [: $vl2 | $alpha ||nf [PL $Phi0]])""")
  lazy val nfpar_nfilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar step", pv_nfpar_nfilvr_stp_h)
  lazy val nfpar_nfilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_stp_h0)
  def nfpar_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_nfpar_nfilvr_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL tl-dnf($tau, $blck, \W $Phi0)]]
            <-> [: $vl2 | $alpha ||nf> [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $alpha ||nf> [PL tl-dnf($tau, $blck, \X $Phi0)]]""")
  lazy val nfpar_nfilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar weak step", pv_nfpar_nfilvr_wstp_h)
  lazy val nfpar_nfilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_wstp_h0)
  def nfpar_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_nfpar_nfilvr_blck_h_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL tl-dnf($tau, true, $Phi0)]]
            <-> [: $vl2 | $alpha ||nf> [PL tl-dnf($tau, blocked, $Phi0)]]
                or [: $vl2 | $alpha ||nf> [PL tl-dnf($tau, not blocked, $Phi0)]]""")
  lazy val nfpar_nfilvr_blck_h_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked split", pv_nfpar_nfilvr_blck_h_1)
  lazy val nfpar_nfilvr_blck_h_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_blck_h_10)
  def nfpar_nfilvr_blck_h_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_blck_h_10)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_nfpar_nfilvr_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nf> [PL tl-dnf($tau, blocked, \X $Phi0)]]
            <-> [: $vl2 | $alpha <||nfb [PL tl-dnf($tau, blocked, \X $Phi0)]]""")
  lazy val nfpar_nfilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar blocked step", pv_nfpar_nfilvr_bstp_h)
  lazy val nfpar_nfilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvr_bstp_h0)
  def nfpar_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_nfpar_nfilvlb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2] <||nfb $beta]
            <-> [: $vl2 | [PL $Phi1] <||nfb $beta] or [: $vl2 | [PL $Phi2] <||nfb $beta]""")
  lazy val nfpar_nfilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar dis", pv_nfpar_nfilvlb_dis)
  lazy val nfpar_nfilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_dis0)
  def nfpar_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_nfpar_nfilvlb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL ex $vl. $Phi] <||nfb $beta]
            <-> ex $vl0. [: $vl2 | [PL $Phi0] <||nfb $beta]""")
  lazy val nfpar_nfilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar ex", pv_nfpar_nfilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta]"""), vl0mv, bigphi0mv))
  lazy val nfpar_nfilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_ex0)
  def nfpar_nfilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_nfpar_nfilvlb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL false] <||nfb $beta]
            <-> false""")
  lazy val nfpar_nfilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar false", pv_nfpar_nfilvlb_false)
  lazy val nfpar_nfilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_false0)
  def nfpar_nfilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_nfpar_nfilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1 <||nfb $beta] -> [: $vl2 | $alpha2 <||nfb $beta])""")
  lazy val nfpar_nfilvlb_lem0 = prims_dnf(prims_lem("nfpar lb lem", pv_nfpar_nfilvlb_lem))
  def nfpar_nfilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_nfpar_nfilvlb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, last)] <||nfb $beta]
            <-> $tau0 and $blck0 and [: $vl2 | $beta]""")
  lazy val nfpar_nfilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar last", pv_nfpar_nfilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val nfpar_nfilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_lst_h0)
  def nfpar_nfilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_nfpar_nfilvlb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi0] ||nf $beta])""")
  lazy val nfpar_nfilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar step", pv_nfpar_nfilvlb_stp_h)
  lazy val nfpar_nfilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_stp_h0)
  def nfpar_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_nfpar_nfilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi0)] <||nfb $beta]
            <-> [: $vl2 | [PL tl-dnf($tau, $blck, last)] <||nfb $beta]
                or [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta]""")
  lazy val nfpar_nfilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar weak step", pv_nfpar_nfilvlb_wstp_h)
  lazy val nfpar_nfilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvlb_wstp_h0)
  def nfpar_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component.
   */
  private lazy val pv_nfpar_nfilvrb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL $Phi1 or $Phi2]]
            <-> [: $vl2 | $alpha ||nfb> [PL $Phi1]] or [: $vl2 | $alpha ||nfb> [PL $Phi2]]""")
  lazy val nfpar_nfilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar dis", pv_nfpar_nfilvrb_dis)
  lazy val nfpar_nfilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_dis0)
  def nfpar_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_nfpar_nfilvrb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL ex $vl. $Phi]]
            <-> ex $vl0. [: $vl2 | $alpha ||nfb> [PL $Phi0]]""")
  lazy val nfpar_nfilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar ex", pv_nfpar_nfilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha]"""), vl0mv, bigphi0mv))
  lazy val nfpar_nfilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_ex0)
  def nfpar_nfilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_nfpar_nfilvrb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL false]]
            <-> false""")
  lazy val nfpar_nfilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar false", pv_nfpar_nfilvrb_false)
  lazy val nfpar_nfilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_false0)
  def nfpar_nfilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_nfpar_nfilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha ||nfb> $alpha1] -> [: $vl2 | $alpha ||nfb> $alpha2])""")
  lazy val nfpar_nfilvrb_lem0 = prims_dnf(prims_lem("nfpar rb lem", pv_nfpar_nfilvrb_lem))
  def nfpar_nfilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      nfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_nfpar_nfilvrb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL tl-dnf($tau, $blck, last)]]
            <-> $tau0 and $blck0 and [: $vl2 | $alpha]""")
  lazy val nfpar_nfilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfpar last", pv_nfpar_nfilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val nfpar_nfilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_lst_h0)
  def nfpar_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_lst_h0)(state)

  /**
   * A step of the moving component is the step of the whole program; then either component may move again.
   */
  private lazy val pv_nfpar_nfilvrb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)]]
            <-> tl-dnf($tau, $blck, \X [: $vl2 | $alpha ||nf [PL $Phi0]])""")
  lazy val nfpar_nfilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar step", pv_nfpar_nfilvrb_stp_h)
  lazy val nfpar_nfilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_stp_h0)
  def nfpar_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_nfpar_nfilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha ||nfb> [PL tl-dnf($tau, $blck, \W $Phi0)]]
            <-> [: $vl2 | $alpha ||nfb> [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)]]""")
  lazy val nfpar_nfilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("nfpar weak step", pv_nfpar_nfilvrb_wstp_h)
  lazy val nfpar_nfilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(nfpar_nfilvrb_wstp_h0)
  def nfpar_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(nfpar_nfilvrb_wstp_h0)(state)
}
