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
 * Rules of the rely-guarantee box and diamond for the fair interleaving alpha || beta.
 */
object RgboxdiaWfpar {

  /**
   * Either component makes the next step.
   */
  private lazy val pv_rg_box_ilv: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha || $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <|| $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||> $beta] $phi""")
  /**
   * primr_mlem gets only a name and the pattern, because every schematic variable on the right
   * ($vl2, $Rely, $Guar, $INV, $alpha, $beta, $phi) is already bound by matching the left side.
   * Several rules in this object share display names and differ only in their pattern.
   */
  lazy val rg_box_ilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box split", pv_rg_box_ilv)
  /**
   * Built once, on first access, from rg_box_ilv0, so a change to the pattern reaches both this
   * rule and rg_box_ilv_fun.
   */
  lazy val rg_box_ilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilv0)
  /**
   * As a def, this applies primrule_to_rulefun to rg_box_ilv0 again on each call, while the lazy
   * val above keeps a single Tlrule.
   */
  def rg_box_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_rg_box_ilv_blck_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] || $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] ||> $beta] $phi""")
  /**
   * Matches only when the middle argument of the left component's tl-dnf is the literal blocked.
   * Where rg_box_ilv would give both a <|| goal and a ||> goal, this rule gives only the ||> goal.
   */
  lazy val rg_box_ilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked 1", pv_rg_box_ilv_blck_1)
  /**
   * Rule form built from the same primitive rule as rg_box_ilv_blck_1_fun.
   */
  lazy val rg_box_ilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilv_blck_10)
  def rg_box_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_rg_box_ilv_blck_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha || [PL tl-dnf($tau, blocked, $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <|| [PL tl-dnf($tau, blocked, $Phi0)]] $phi""")
  /**
   * Mirror image of rg_box_ilv_blck_10: the literal blocked is in the right component, so only the
   * <|| case remains and the left component moves.
   */
  lazy val rg_box_ilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked 2", pv_rg_box_ilv_blck_2)
  lazy val rg_box_ilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilv_blck_20)
  /**
   * Applies the second-component blocked rule directly to a state.
   */
  def rg_box_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilv_blck_20)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_ilvl_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2] <|| $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1] <|| $beta] $phi and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2] <|| $beta] $phi""")
  /**
   * $Phi1 or $Phi2 must be the whole formula inside [PL …]. The box over the disjunction becomes a
   * conjunction of two boxes, one per disjunct, and the other component $beta is copied into both.
   * A longer disjunction is split one or at a time by applying the rule again.
   */
  lazy val rg_box_ilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_ilvl_dis)
  lazy val rg_box_ilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_dis0)
  /**
   * Rule function for the disjunction split of a left component under <||.
   */
  def rg_box_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_ilvl_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi] <|| $beta] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] <|| $beta] $phi""")
  /**
   * primr_pmlem is needed here because $vl0 and $Phi0 occur only on the right side. sparam_quant
   * derives them from $vl and $Phi; its third argument gathers the context the new variables are
   * taken from: the resting component as [: $vl2 | $beta], together with $Rely, $Guar, $INV and
   * $phi.
   */
  lazy val rg_box_ilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_ilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the existential rule, lazily built from rg_box_ilvl_ex0.
   */
  lazy val rg_box_ilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_ex0)
  def rg_box_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_ilvl_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false] <|| $beta] $phi
            <-> true""")
  /**
   * If the moving component has no runs, the box holds vacuously and the goal is replaced by true,
   * which closes this branch.
   */
  lazy val rg_box_ilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_ilvl_false)
  lazy val rg_box_ilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_false0)
  /**
   * Applies the false rule to a state.
   */
  def rg_box_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_ilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1 <|| $beta] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 <|| $beta] $phi)""")
  /**
   * Unlike the other rules, this one is built by prims_lem from an implication pattern and wrapped
   * by prims_dnf, and it is not turned into a Tlrule. Its type is inferred. It is applied through
   * rg_box_ilvl_lem_fun.
   */
  lazy val rg_box_ilvl_lem0 = prims_dnf(prims_lem("rg box l lem", pv_rg_box_ilvl_lem))
  /**
   * Takes the rule function ruf and returns a state function. ruf is not called here; it runs only
   * when the returned function is applied to a state.
   */
  def rg_box_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // prims_downfun moves the state below the lemma. It returns the lower state together with
      // mt, which prims_upfun needs later to rebuild the result.
      val (downstate, mt) = rg_box_ilvl_lem0.prims_downfun(state)
      // ruf works on the lower state, not on the caller's state; this is what the doc comment
      // means by the rule working below the lemma.
      val rulestate = ruf(downstate)
      // prims_upfun receives the original state, mt and ruf's result. It must get the state the
      // caller passed in, not downstate, so the down, apply, up order of these three steps cannot
      // be changed.
      rg_box_ilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_ilvl_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <|| $beta] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $phi)""")
  /**
   * $tau0 and $blck0 appear only on the right side. sparam_last computes them from $tau and $blck,
   * and sparam_and combines it with sparam_stp over the same $tau and $blck. The right side drops
   * the parallel operator: under $tau0 and $blck0, only the box of $beta remains to be shown.
   */
  lazy val rg_box_ilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_ilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Rule form of the last-step rule for <||.
   */
  lazy val rg_box_ilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_lst_h0)
  def rg_box_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_ilvl_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, not blocked, \X $Phi0)] <|| $beta] $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] || $beta] $phi)""")
  /**
   * sparam_exc_invpd supplies $INVp and $INVd from $INV; both occur only on the right side. The
   * first conjunct demands, for a real step (not blocked, not last), that $Guar holds and that
   * $INV implies $INVp. The second conjunct assumes that step together with $Guar, $Rely and $INV
   * -> $INVd, and continues with $Phi0 under \X, where || is restored so that either side may move
   * next.
   */
  lazy val rg_box_ilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_ilvl_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Matches only tl-dnf formulas whose middle argument is the literal not blocked. Formulas with
   * the literal true must first pass through rg_box_ilvl_blck_h.
   */
  lazy val rg_box_ilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_stp_h0)
  def rg_box_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_ilvl_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)] <|| $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <|| $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <|| $beta] $phi""")
  /**
   * $blck is copied unchanged into both cases. Example: [PL tl-dnf(t, b, \W P)] <|| $beta gives a
   * goal with last, handled by rg_box_ilvl_lst_h, and a goal with \X P, handled by the step or
   * blocked-step rule once b is decided.
   */
  lazy val rg_box_ilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_ilvl_wstp_h)
  lazy val rg_box_ilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_wstp_h0)
  /**
   * Applies the weak-step split to a state.
   */
  def rg_box_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_box_ilvl_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, true, $Phi0)] <|| $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] <|| $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, not blocked, $Phi0)] <|| $beta] $phi""")
  /**
   * The literal true in the middle becomes blocked in one conjunct and not blocked in the other.
   * Only after this split can rg_box_ilvl_stp_h (which needs not blocked) or rg_box_ilvl_bstp_h
   * (which needs blocked) match.
   */
  lazy val rg_box_ilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked split", pv_rg_box_ilvl_blck_h)
  lazy val rg_box_ilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_blck_h0)
  /**
   * Applies the blocked split to a state.
   */
  def rg_box_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_box_ilvl_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, \X $Phi0)] <|| $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, \X $Phi0)] ||b> $beta] $phi""")
  /**
   * The formula is kept except that <|| becomes ||b>. The b records that the left step was
   * blocked, and the ilvrb rules then let $beta move while the left formula is kept as it is.
   */
  lazy val rg_box_ilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked step", pv_rg_box_ilvl_bstp_h)
  lazy val rg_box_ilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvl_bstp_h0)
  /**
   * Applies the left blocked-step rule to a state.
   */
  def rg_box_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_ilvr_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL $Phi1 or $Phi2]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL $Phi1]] $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL $Phi2]] $phi""")
  /**
   * Same display name as rg_box_ilvl_dis0. The only difference is that the disjunction sits in the
   * right component of ||>, and $alpha is copied into both conjuncts.
   */
  lazy val rg_box_ilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_ilvr_dis)
  lazy val rg_box_ilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_dis0)
  /**
   * Applies the right disjunction split to a state.
   */
  def rg_box_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_ilvr_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL ex $vl. $Phi]] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL $Phi0]] $phi""")
  /**
   * The renaming context now holds [: $vl2 | $alpha], the left component that does not move, in
   * place of $beta; the rest of the context is unchanged.
   */
  lazy val rg_box_ilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_ilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  lazy val rg_box_ilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_ex0)
  /**
   * Applies the right existential rule to a state.
   */
  def rg_box_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_ilvr_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL false]] $phi
            <-> true""")
  /**
   * Right-hand counterpart of rg_box_ilvl_false0: a runless right component under ||> turns the
   * goal into true.
   */
  lazy val rg_box_ilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_ilvr_false)
  lazy val rg_box_ilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_false0)
  def rg_box_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_ilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha ||> $alpha1] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha ||> $alpha2] $phi)""")
  /**
   * Here $alpha1 and $alpha2 are right components of ||>, while $alpha is the fixed left
   * component, which is the same on both sides of the inner implication.
   */
  lazy val rg_box_ilvr_lem0 = prims_dnf(prims_lem("rg box r lem", pv_rg_box_ilvr_lem))
  /**
   * Same contract as rg_box_ilvl_lem_fun: ruf runs only when the returned function gets a state.
   */
  def rg_box_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down pass with the right-side lemma, keeping mt for the up pass.
      val (downstate, mt) = rg_box_ilvr_lem0.prims_downfun(state)
      // ruf sees only the state below the lemma.
      val rulestate = ruf(downstate)
      // Rebuilds from the caller's state, mt and ruf's result, in the same order as the left-side
      // version.
      rg_box_ilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_ilvr_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, $blck, last)]] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha] $phi)""")
  /**
   * When the right component ends, only the box of $alpha remains, under $tau0 and $blck0 computed
   * by sparam_last from $tau and $blck.
   */
  lazy val rg_box_ilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_ilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_box_ilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_lst_h0)
  /**
   * Applies the right last-step rule to a state.
   */
  def rg_box_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_ilvr_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, not blocked, \X $Phi0)]] $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha || [PL $Phi0]] $phi)""")
  /**
   * Mirror of rg_box_ilvl_stp_h0 with the same Guar and INV obligations. After the right step, \X
   * resumes with $alpha || [PL $Phi0].
   */
  lazy val rg_box_ilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_ilvr_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_ilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_stp_h0)
  /**
   * Applies the right step rule to a state.
   */
  def rg_box_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_ilvr_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, $blck, \W $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, $blck, last)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi""")
  /**
   * Splits the right component's weak next into a last case and a strong-next case, keeping $blck
   * in both.
   */
  lazy val rg_box_ilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_ilvr_wstp_h)
  lazy val rg_box_ilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_wstp_h0)
  /**
   * Applies the right weak-step split to a state.
   */
  def rg_box_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_box_ilvr_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, true, $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, blocked, $Phi0)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, not blocked, $Phi0)]] $phi""")
  /**
   * Replaces true with blocked and with not blocked for the right component, so that
   * rg_box_ilvr_bstp_h or rg_box_ilvr_stp_h can match.
   */
  lazy val rg_box_ilvr_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked split", pv_rg_box_ilvr_blck_h)
  lazy val rg_box_ilvr_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_blck_h0)
  /**
   * Applies the right blocked split to a state.
   */
  def rg_box_ilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_box_ilvr_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL tl-dnf($tau, blocked, \X $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <||b [PL tl-dnf($tau, blocked, \X $Phi0)]] $phi""")
  /**
   * Turns ||> into <||b: the right step is blocked, so the left component moves next through the
   * ilvlb rules.
   */
  lazy val rg_box_ilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked step", pv_rg_box_ilvr_bstp_h)
  lazy val rg_box_ilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvr_bstp_h0)
  /**
   * Applies the right blocked-step rule to a state.
   */
  def rg_box_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_ilvlb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2] <||b $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1] <||b $beta] $phi and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2] <||b $beta] $phi""")
  /**
   * Disjunction split for a left component under <||b. The b marker is kept in both conjuncts, so
   * the information that the other side was blocked survives the split.
   */
  lazy val rg_box_ilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_ilvlb_dis)
  lazy val rg_box_ilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_dis0)
  /**
   * Applies the <||b disjunction split to a state.
   */
  def rg_box_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_ilvlb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi] <||b $beta] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] <||b $beta] $phi""")
  /**
   * Same context as rg_box_ilvl_ex0: [: $vl2 | $beta] with $Rely, $Guar, $INV and $phi.
   */
  lazy val rg_box_ilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_ilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  lazy val rg_box_ilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_ex0)
  /**
   * Applies the <||b existential rule to a state.
   */
  def rg_box_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_ilvlb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false] <||b $beta] $phi
            <-> true""")
  /**
   * A runless left component under <||b also closes the goal with true.
   */
  lazy val rg_box_ilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_ilvlb_false)
  lazy val rg_box_ilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_false0)
  /**
   * Applies the <||b false rule to a state.
   */
  def rg_box_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_ilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1 <||b $beta] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 <||b $beta] $phi)""")
  /**
   * Lemma for replacing the left component under <||b. The marker stays on both sides of the inner
   * implication, so ruf works on a goal that still has <||b.
   */
  lazy val rg_box_ilvlb_lem0 = prims_dnf(prims_lem("rg box lb lem", pv_rg_box_ilvlb_lem))
  /**
   * Returns a state function that wraps ruf between the down and up passes of rg_box_ilvlb_lem0.
   */
  def rg_box_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down pass; mt must be passed on unchanged to the up pass.
      val (downstate, mt) = rg_box_ilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      // The up pass gets the original state, not downstate.
      rg_box_ilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_ilvlb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||b $beta] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $phi)""")
  /**
   * When the left component ends, the goal falls back to the box of $beta alone, and the b marker
   * disappears together with the operator.
   */
  lazy val rg_box_ilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_ilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_box_ilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_lst_h0)
  /**
   * Applies the <||b last-step rule to a state.
   */
  def rg_box_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_ilvlb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta] $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] || $beta] $phi)""")
  /**
   * Unlike rg_box_ilvl_stp_h0, the middle argument is the schematic $blck, not the literal not
   * blocked. This rule therefore matches whatever $blck is, and both obligations use $blck itself.
   * After the step, \X resumes with plain ||, which drops the marker.
   */
  lazy val rg_box_ilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_ilvlb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Rule form of the <||b step rule.
   */
  lazy val rg_box_ilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_stp_h0)
  def rg_box_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_ilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)] <||b $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||b $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta] $phi""")
  /**
   * Weak-next split for a left component under <||b. Both the last case and the \X case keep <||b.
   */
  lazy val rg_box_ilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_ilvlb_wstp_h)
  lazy val rg_box_ilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvlb_wstp_h0)
  /**
   * Applies the <||b weak-step split to a state.
   */
  def rg_box_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_ilvrb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL $Phi1 or $Phi2]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL $Phi1]] $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL $Phi2]] $phi""")
  /**
   * Disjunction split for a right component under ||b>, with $alpha copied into both conjuncts.
   */
  lazy val rg_box_ilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_ilvrb_dis)
  lazy val rg_box_ilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_dis0)
  /**
   * Applies the ||b> disjunction split to a state.
   */
  def rg_box_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_ilvrb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL ex $vl. $Phi]] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL $Phi0]] $phi""")
  /**
   * The context is [: $vl2 | $alpha], because under ||b> the left component $alpha does not move.
   */
  lazy val rg_box_ilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_ilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  lazy val rg_box_ilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_ex0)
  /**
   * Applies the ||b> existential rule to a state.
   */
  def rg_box_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_ilvrb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL false]] $phi
            <-> true""")
  /**
   * A runless right component under ||b> turns the goal into true.
   */
  lazy val rg_box_ilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_ilvrb_false)
  lazy val rg_box_ilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_false0)
  /**
   * Applies the ||b> false rule to a state.
   */
  def rg_box_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_ilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha ||b> $alpha1] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> $alpha2] $phi)""")
  /**
   * Lemma for the right component under ||b>. $alpha is the fixed left one, and the marker stays
   * on both sides.
   */
  lazy val rg_box_ilvrb_lem0 = prims_dnf(prims_lem("rg box rb lem", pv_rg_box_ilvrb_lem))
  /**
   * Same down, apply, up wrapping as the other lem functions.
   */
  def rg_box_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // prims_downfun gives the lower state and mt.
      val (downstate, mt) = rg_box_ilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      // Result is rebuilt from the caller's state, mt and ruf's result.
      rg_box_ilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_ilvrb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL tl-dnf($tau, $blck, last)]] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha] $phi)""")
  /**
   * When the right component under ||b> ends, only the box of $alpha remains, under $tau0 and
   * $blck0.
   */
  lazy val rg_box_ilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_ilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_box_ilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_lst_h0)
  /**
   * Applies the ||b> last-step rule to a state.
   */
  def rg_box_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_ilvrb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha || [PL $Phi0]] $phi)""")
  /**
   * Like rg_box_ilvlb_stp_h0, this matches any $blck. The right component's step resumes with
   * $alpha || [PL $Phi0] under \X, dropping the marker.
   */
  lazy val rg_box_ilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_ilvrb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_box_ilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_stp_h0)
  /**
   * Applies the ||b> step rule to a state.
   */
  def rg_box_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_ilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL tl-dnf($tau, $blck, \W $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL tl-dnf($tau, $blck, last)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi""")
  /**
   * Weak-next split for a right component under ||b>, keeping the marker in both cases.
   */
  lazy val rg_box_ilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_ilvrb_wstp_h)
  lazy val rg_box_ilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_ilvrb_wstp_h0)
  /**
   * Applies the ||b> weak-step split to a state.
   */
  def rg_box_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_ilvrb_wstp_h0)(state)

  /**
   * Either component makes the next step.
   */
  private lazy val pv_rg_dia_ilv: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha || $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <|| $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> $beta \> $phi""")
  /**
   * The diamond rules repeat the box rules one for one, using \<: … \> with $Run as an extra
   * argument. $Run is copied unchanged into every result except in the false rules, whose result
   * is true. Here the diamond of || becomes a conjunction of the <|| and ||> diamonds.
   */
  lazy val rg_dia_ilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia split", pv_rg_dia_ilv)
  lazy val rg_dia_ilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilv0)
  /**
   * Applies the diamond split to a state.
   */
  def rg_dia_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_rg_dia_ilv_blck_1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] || $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] ||> $beta \> $phi""")
  /**
   * Matches only when the left component's tl-dnf has the literal blocked, giving only the ||>
   * diamond.
   */
  lazy val rg_dia_ilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked 1", pv_rg_dia_ilv_blck_1)
  lazy val rg_dia_ilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilv_blck_10)
  /**
   * Applies the first blocked rule for diamonds to a state.
   */
  def rg_dia_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_rg_dia_ilv_blck_2: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha || [PL tl-dnf($tau, blocked, $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <|| [PL tl-dnf($tau, blocked, $Phi0)] \> $phi""")
  /**
   * Mirror case: the literal blocked is in the right component, so only the <|| diamond remains.
   */
  lazy val rg_dia_ilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked 2", pv_rg_dia_ilv_blck_2)
  lazy val rg_dia_ilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilv_blck_20)
  /**
   * Applies the second blocked rule for diamonds to a state.
   */
  def rg_dia_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilv_blck_20)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_ilvl_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] <|| $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] <|| $beta \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] <|| $beta \> $phi""")
  /**
   * Disjunction split in the left component of a diamond under <||. $Run and $beta are copied into
   * both conjuncts.
   */
  lazy val rg_dia_ilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_ilvl_dis)
  lazy val rg_dia_ilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_dis0)
  /**
   * Applies the diamond left disjunction split to a state.
   */
  def rg_dia_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_ilvl_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] <|| $beta \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] <|| $beta \> $phi""")
  /**
   * Besides [: $vl2 | $beta] (written as a box, as in the box rules), $Rely, $Guar, $INV and $phi,
   * the renaming context for the diamond also includes $Run.
   */
  lazy val rg_dia_ilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_ilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_ilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_ex0)
  /**
   * Applies the diamond left existential rule to a state.
   */
  def rg_dia_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_ilvl_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] <|| $beta \> $phi
            <-> true""")
  /**
   * As for boxes, a runless left component makes the goal true.
   */
  lazy val rg_dia_ilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_ilvl_false)
  lazy val rg_dia_ilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_false0)
  /**
   * Applies the diamond false rule to a state.
   */
  def rg_dia_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_ilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 <|| $beta \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 <|| $beta \> $phi)""")
  /**
   * The lemma premise is the same as in the box version; the conclusion is about the diamond and
   * keeps $Run.
   */
  lazy val rg_dia_ilvl_lem0 = prims_dnf(prims_lem("rg dia l lem", pv_rg_dia_ilvl_lem))
  /**
   * Wraps ruf between this lemma's down and up passes.
   */
  def rg_dia_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // The lower state and mt come from one down pass.
      val (downstate, mt) = rg_dia_ilvl_lem0.prims_downfun(state)
      // ruf applies to the lower state only.
      val rulestate = ruf(downstate)
      // The up pass combines the original state, mt and ruf's result.
      rg_dia_ilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_ilvl_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <|| $beta \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $phi)""")
  /**
   * When the left component ends, the goal becomes the diamond of $beta with the same $Run, under
   * $tau0 and $blck0 from sparam_last.
   */
  lazy val rg_dia_ilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_ilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_ilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_lst_h0)
  /**
   * Applies the diamond last-step rule to a state.
   */
  def rg_dia_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_ilvl_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, not blocked, \X $Phi0)] <|| $beta \> $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] || $beta \> $phi)""")
  /**
   * Same Guar and INV obligations as rg_box_ilvl_stp_h0, with $INVp and $INVd from
   * sparam_exc_invpd. The continuation under \X is the diamond with || restored.
   */
  lazy val rg_dia_ilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_ilvl_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_ilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_stp_h0)
  /**
   * Applies the diamond left step rule to a state.
   */
  def rg_dia_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_ilvl_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)] <|| $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <|| $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <|| $beta \> $phi""")
  /**
   * Splits a weak next in the left component of a diamond into a last case and an \X case, keeping
   * $blck.
   */
  lazy val rg_dia_ilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_ilvl_wstp_h)
  lazy val rg_dia_ilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_wstp_h0)
  /**
   * Applies the diamond weak-step split to a state.
   */
  def rg_dia_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_dia_ilvl_blck_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, true, $Phi0)] <|| $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] <|| $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, not blocked, $Phi0)] <|| $beta \> $phi""")
  /**
   * Replaces true in the left component with blocked and not blocked, so that the diamond step or
   * blocked-step rule can match.
   */
  lazy val rg_dia_ilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked split", pv_rg_dia_ilvl_blck_h)
  lazy val rg_dia_ilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_blck_h0)
  /**
   * Applies the diamond blocked split to a state.
   */
  def rg_dia_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_dia_ilvl_bstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, \X $Phi0)] <|| $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, \X $Phi0)] ||b> $beta \> $phi""")
  /**
   * Turns <|| into ||b> inside the diamond; everything else, including $Run, is kept.
   */
  lazy val rg_dia_ilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked step", pv_rg_dia_ilvl_bstp_h)
  lazy val rg_dia_ilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvl_bstp_h0)
  /**
   * Applies the diamond left blocked-step rule to a state.
   */
  def rg_dia_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_ilvr_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL $Phi1 or $Phi2] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL $Phi1] \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL $Phi2] \> $phi""")
  /**
   * Disjunction split for the right component of a diamond under ||>.
   */
  lazy val rg_dia_ilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_ilvr_dis)
  lazy val rg_dia_ilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_dis0)
  /**
   * Applies the diamond right disjunction split to a state.
   */
  def rg_dia_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_ilvr_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL ex $vl. $Phi] \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL $Phi0] \> $phi""")
  /**
   * The context is [: $vl2 | $alpha] with $Rely, $Guar, $INV, $phi and $Run, since the left
   * component does not move.
   */
  lazy val rg_dia_ilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_ilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_ilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_ex0)
  /**
   * Applies the diamond right existential rule to a state.
   */
  def rg_dia_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_ilvr_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL false] \> $phi
            <-> true""")
  /**
   * A runless right component under ||> makes the diamond goal true.
   */
  lazy val rg_dia_ilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_ilvr_false)
  lazy val rg_dia_ilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_false0)
  /**
   * Applies the diamond right false rule to a state.
   */
  def rg_dia_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_ilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> $alpha1 \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> $alpha2 \> $phi)""")
  /**
   * $alpha1 and $alpha2 are right components here; $alpha is fixed on the left.
   */
  lazy val rg_dia_ilvr_lem0 = prims_dnf(prims_lem("rg dia r lem", pv_rg_dia_ilvr_lem))
  /**
   * Returns a state function; ruf is applied later, below the lemma.
   */
  def rg_dia_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down pass with the diamond right-side lemma.
      val (downstate, mt) = rg_dia_ilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      // The up pass must receive the caller's state and the mt from the down pass.
      rg_dia_ilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_ilvr_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, $blck, last)] \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi)""")
  /**
   * When the right component ends, the diamond of $alpha alone remains.
   */
  lazy val rg_dia_ilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_ilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_ilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_lst_h0)
  /**
   * Applies the diamond right last-step rule to a state.
   */
  def rg_dia_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_ilvr_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, not blocked, \X $Phi0)] \> $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha || [PL $Phi0] \> $phi)""")
  /**
   * Right step for a diamond: same obligations as the left one, resuming with $alpha || [PL $Phi0]
   * under \X.
   */
  lazy val rg_dia_ilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_ilvr_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_ilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_stp_h0)
  /**
   * Applies the diamond right step rule to a state.
   */
  def rg_dia_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_ilvr_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, $blck, \W $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, $blck, last)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi""")
  /**
   * Splits a weak next in the right component of a diamond into a last case and an \X case.
   */
  lazy val rg_dia_ilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_ilvr_wstp_h)
  lazy val rg_dia_ilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_wstp_h0)
  /**
   * Applies the diamond right weak-step split to a state.
   */
  def rg_dia_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_dia_ilvr_blck_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, true, $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, blocked, $Phi0)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, not blocked, $Phi0)] \> $phi""")
  /**
   * Splits true into blocked and not blocked for the right component of a diamond.
   */
  lazy val rg_dia_ilvr_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked split", pv_rg_dia_ilvr_blck_h)
  lazy val rg_dia_ilvr_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_blck_h0)
  /**
   * Applies the diamond right blocked split to a state.
   */
  def rg_dia_ilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_dia_ilvr_bstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||> [PL tl-dnf($tau, blocked, \X $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <||b [PL tl-dnf($tau, blocked, \X $Phi0)] \> $phi""")
  /**
   * Turns ||> into <||b inside the diamond, so the left component moves next.
   */
  lazy val rg_dia_ilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked step", pv_rg_dia_ilvr_bstp_h)
  lazy val rg_dia_ilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvr_bstp_h0)
  /**
   * Applies the diamond right blocked-step rule to a state.
   */
  def rg_dia_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_ilvlb_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] <||b $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] <||b $beta \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] <||b $beta \> $phi""")
  /**
   * Disjunction split for a left component under <||b in a diamond, keeping the marker.
   */
  lazy val rg_dia_ilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_ilvlb_dis)
  lazy val rg_dia_ilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_dis0)
  /**
   * Applies the diamond <||b disjunction split to a state.
   */
  def rg_dia_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_ilvlb_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] <||b $beta \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] <||b $beta \> $phi""")
  /**
   * Same context as rg_dia_ilvl_ex0, including $Run.
   */
  lazy val rg_dia_ilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_ilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_ilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_ex0)
  /**
   * Applies the diamond <||b existential rule to a state.
   */
  def rg_dia_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_ilvlb_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] <||b $beta \> $phi
            <-> true""")
  /**
   * A runless left component under <||b makes the diamond goal true.
   */
  lazy val rg_dia_ilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_ilvlb_false)
  lazy val rg_dia_ilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_false0)
  /**
   * Applies the diamond <||b false rule to a state.
   */
  def rg_dia_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_ilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 <||b $beta \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 <||b $beta \> $phi)""")
  /**
   * Lemma for the left component under <||b in a diamond; the marker stays on both sides.
   */
  lazy val rg_dia_ilvlb_lem0 = prims_dnf(prims_lem("rg dia lb lem", pv_rg_dia_ilvlb_lem))
  /**
   * Same down, apply, up wrapping as the other lem functions.
   */
  def rg_dia_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down pass yields the lower state and mt.
      val (downstate, mt) = rg_dia_ilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      // Rebuilds from the original state, mt and ruf's result.
      rg_dia_ilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_ilvlb_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||b $beta \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $phi)""")
  /**
   * When the left component under <||b ends, the diamond of $beta alone remains, without the
   * marker.
   */
  lazy val rg_dia_ilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_ilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_ilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_lst_h0)
  /**
   * Applies the diamond <||b last-step rule to a state.
   */
  def rg_dia_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_ilvlb_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta \> $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] || $beta \> $phi)""")
  /**
   * Matches any $blck, like the box version under <||b. The continuation under \X uses plain ||.
   */
  lazy val rg_dia_ilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_ilvlb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_ilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_stp_h0)
  /**
   * Applies the diamond <||b step rule to a state.
   */
  def rg_dia_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_ilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)] <||b $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||b $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <||b $beta \> $phi""")
  /**
   * Weak-next split under <||b for diamonds; both cases keep the marker.
   */
  lazy val rg_dia_ilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_ilvlb_wstp_h)
  lazy val rg_dia_ilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvlb_wstp_h0)
  /**
   * Applies the diamond <||b weak-step split to a state.
   */
  def rg_dia_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_ilvrb_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL $Phi1 or $Phi2] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL $Phi1] \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL $Phi2] \> $phi""")
  /**
   * Disjunction split for a right component under ||b> in a diamond.
   */
  lazy val rg_dia_ilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_ilvrb_dis)
  lazy val rg_dia_ilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_dis0)
  /**
   * Applies the diamond ||b> disjunction split to a state.
   */
  def rg_dia_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_ilvrb_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL ex $vl. $Phi] \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL $Phi0] \> $phi""")
  /**
   * The context is [: $vl2 | $alpha] with the specifications and $Run.
   */
  lazy val rg_dia_ilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_ilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  lazy val rg_dia_ilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_ex0)
  /**
   * Applies the diamond ||b> existential rule to a state.
   */
  def rg_dia_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_ilvrb_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL false] \> $phi
            <-> true""")
  /**
   * A runless right component under ||b> makes the diamond goal true.
   */
  lazy val rg_dia_ilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_ilvrb_false)
  lazy val rg_dia_ilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_false0)
  /**
   * Applies the diamond ||b> false rule to a state.
   */
  def rg_dia_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_ilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> $alpha1 \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> $alpha2 \> $phi)""")
  /**
   * Lemma for the right component under ||b> in a diamond.
   */
  lazy val rg_dia_ilvrb_lem0 = prims_dnf(prims_lem("rg dia rb lem", pv_rg_dia_ilvrb_lem))
  /**
   * Wraps ruf between the down and up passes of rg_dia_ilvrb_lem0.
   */
  def rg_dia_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down pass; mt is kept for the up pass.
      val (downstate, mt) = rg_dia_ilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      // The up pass gets the original state, not downstate.
      rg_dia_ilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_ilvrb_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL tl-dnf($tau, $blck, last)] \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi)""")
  /**
   * When the right component under ||b> ends, the diamond of $alpha alone remains.
   */
  lazy val rg_dia_ilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_ilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  lazy val rg_dia_ilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_lst_h0)
  /**
   * Applies the diamond ||b> last-step rule to a state.
   */
  def rg_dia_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_ilvrb_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha || [PL $Phi0] \> $phi)""")
  /**
   * Matches any $blck. The right step resumes with $alpha || [PL $Phi0] under \X, dropping the
   * marker.
   */
  lazy val rg_dia_ilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_ilvrb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  lazy val rg_dia_ilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_stp_h0)
  /**
   * Applies the diamond ||b> step rule to a state.
   */
  def rg_dia_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_ilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL tl-dnf($tau, $blck, \W $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL tl-dnf($tau, $blck, last)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||b> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi""")
  /**
   * Weak-next split under ||b> for diamonds, with the marker kept in both the last case and the \X
   * case.
   */
  lazy val rg_dia_ilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_ilvrb_wstp_h)
  lazy val rg_dia_ilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_ilvrb_wstp_h0)
  /**
   * Applies the diamond ||b> weak-step split to a state.
   */
  def rg_dia_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_ilvrb_wstp_h0)(state)
}
