/*
 * Builds the proof rules for the rely-guarantee box [: ... ] and diamond \<: ... \> over the
 * interleaving ||nf and its directed forms <||nf, ||nf>, <||nfb and ||nfb>, each from a pattern
 * parsed out of text. Most patterns are equivalences that go through primr_mlem, or through
 * primr_pmlem with a parameter function for variables that occur only on the right side. Each
 * resulting Primtlrule is then offered both as a Tlrule and as a function from Tlstate to Tlstate.
 * The split rule turns ||nf into a directed case per component, and the dis, ex, false,
 * blocked-split and weak-step rules reshape the moving component until the step rule checks Guar
 * and INV and returns to ||nf under \X, or the last rule leaves the other component alone. The
 * lemma functions instead run a caller's rule function between the down and up steps of a lemma
 * rule. All values are lazy, so a pattern is parsed only when its rule is first used.
 */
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
 * Rules of the rely-guarantee box and diamond for the non-fair interleaving alpha ||nf beta.
 */
object RgboxdiaNfpar {

  /**
   * Either component makes the next step.
   */
  private lazy val pv_rg_box_nfilv: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <||nf $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> $beta] $phi""")
  /**
   * The name "rg box split" and the equivalence go to primr_mlem. A goal with undirected alpha
   * ||nf beta becomes the conjunction of the <||nf goal, where alpha moves first, and the ||nf>
   * goal, where beta moves first, so one case per possible mover remains for the directed rules
   * below.
   */
  lazy val rg_box_nfilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box split", pv_rg_box_nfilv)
  /**
   * Same primitive rule packaged as a Tlrule; because both values are lazy, the pattern text is
   * parsed on first access of either this value or the function below, and the result is reused
   * afterwards.
   */
  lazy val rg_box_nfilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilv0)
  /**
   * Runs the primitive rule on a proof state through primrule_to_rulefun; the state type stays
   * Tlstate[Tlseq] on both sides, so this can be chained with the other _fun values here.
   */
  def rg_box_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_rg_box_nfilv_blck_1: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] ||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] ||nf> $beta] $phi""")
  /**
   * Matches only when the first component's dnf has blocked in its blocked slot. Example: alpha =
   * [PL tl-dnf($tau, blocked, $Phi0)] with beta arbitrary gives a single ||nf> goal, so this rule
   * produces no <||nf case for the blocked side; the blocked program itself stays unchanged.
   */
  lazy val rg_box_nfilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked 1", pv_rg_box_nfilv_blck_1)
  /**
   * Tlrule form of "rg box blocked 1"; it applies to the undirected operator, so it is the
   * alternative to the split rule when the first side is known to be blocked.
   */
  lazy val rg_box_nfilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilv_blck_10)
  def rg_box_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_rg_box_nfilv_blck_2: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf [PL tl-dnf($tau, blocked, $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <||nf [PL tl-dnf($tau, blocked, $Phi0)]] $phi""")
  /**
   * Mirror of the first blocked rule: a blocked second component yields only the <||nf goal. When
   * both components are blocked, both this rule and the previous one match; each keeps just one
   * directed case.
   */
  lazy val rg_box_nfilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked 2", pv_rg_box_nfilv_blck_2)
  /**
   * Tlrule form of "rg box blocked 2".
   */
  lazy val rg_box_nfilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilv_blck_20)
  def rg_box_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilv_blck_20)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_nfilvl_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2] <||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1] <||nf $beta] $phi and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2] <||nf $beta] $phi""")
  /**
   * Box over a disjunctive moving side: [PL $Phi1 or $Phi2] <||nf beta becomes two conjoined
   * goals, one per disjunct, with beta, Rely, Guar, INV and phi copied into both.
   */
  lazy val rg_box_nfilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_nfilvl_dis)
  /**
   * Tlrule form of the left-moving disjunction rule; it is used until the moving side is one dnf
   * case that the last, step or weak-step rules can match.
   */
  lazy val rg_box_nfilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_dis0)
  def rg_box_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_nfilvl_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi] <||nf $beta] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] <||nf $beta] $phi""")
  /**
   * primr_pmlem also takes a parameter function; sparam_quant gets the metavariables of the bound
   * list and body ($vl, $Phi), a context pattern listing the other component beta together with
   * Rely, Guar, INV and phi, and the metavariables $vl0 and $Phi0 that occur only on the right
   * side and must be filled by it.
   */
  lazy val rg_box_nfilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_nfilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form; after it the existential is gone from the program and the body $Phi0 is under the
   * universal all $vl0 outside the box.
   */
  lazy val rg_box_nfilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_ex0)
  def rg_box_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_nfilvl_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false] <||nf $beta] $phi
            <-> true""")
  /**
   * The moving side [PL false] has no run, so the box formula is replaced by true and the goal
   * needs no further unfolding.
   */
  lazy val rg_box_nfilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_nfilvl_false)
  /**
   * Tlrule form of the left "rg box false" rule.
   */
  lazy val rg_box_nfilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_false0)
  def rg_box_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_nfilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1 <||nf $beta] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 <||nf $beta] $phi)""")
  /**
   * Built by prims_lem from an implication, not an equivalence, and wrapped by prims_dnf; its type
   * is inferred. The premise states, for an arbitrary Boolvar continuation, that every run of
   * alpha2 over $vl2 is a run of alpha1; the conclusion moves a box fact from alpha1 <||nf beta to
   * alpha2 <||nf beta.
   */
  lazy val rg_box_nfilvl_lem0 = prims_dnf(prims_lem("rg box l lem", pv_rg_box_nfilvl_lem))
  /**
   * Takes the rule function ruf that should act after the lemma has been applied and returns a new
   * state function; ruf is never applied to the incoming state itself.
   */
  def rg_box_nfilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // The down step of the lemma rule yields the state ruf works on and mt, which the up step
      // needs again, so both must come from this same call on this state.
      val (downstate, mt) = rg_box_nfilvl_lem0.prims_downfun(state)
      // Any rule function fits here; it sees only downstate, never the original state.
      val rulestate = ruf(downstate)
      // The up step combines the original state, mt from the down step and ruf's result; all three
      // belong to this one invocation, so this closure holds no state between calls.
      rg_box_nfilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_nfilvl_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||nf $beta] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $phi)""")
  /**
   * $tau0 and $blck0 occur only on the right side; primr_pmlem fills them by the parameter
   * function that sparam_and builds from sparam_stp over $tau and $blck and sparam_last, which
   * maps $tau and $blck to $tau0 and $blck0. Once they are filled, the box continues over beta
   * alone, guarded by $tau0 and $blck0.
   */
  lazy val rg_box_nfilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_nfilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the left "rg box last" rule; after it the parallel operator is gone from the
   * goal.
   */
  lazy val rg_box_nfilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_lst_h0)
  def rg_box_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_nfilvl_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, not blocked, \X $Phi0)] <||nf $beta] $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ||nf $beta] $phi)""")
  /**
   * Two conjuncts: a step that is neither blocked nor last must satisfy Guar and lead from INV to
   * $INVp; if it also satisfies Guar and Rely and INV leads to $INVd, the box must hold one step
   * later for $Phi0 with the undirected ||nf, so the split rule can start the next round.
   * sparam_exc_invpd supplies $INVp and $INVd from $INV.
   */
  lazy val rg_box_nfilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_nfilvl_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the left step rule; it matches only dnf cases already fixed to not blocked with
   * a strong next \X.
   */
  lazy val rg_box_nfilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_stp_h0)
  def rg_box_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_nfilvl_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)] <||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||nf $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nf $beta] $phi""")
  /**
   * Example: [PL tl-dnf($tau, $blck, \W $Phi0)] gives two goals with the same $tau and $blck, one
   * with last, which goes to the last rule, and one with \X $Phi0, which goes to the blocked split
   * or step rules.
   */
  lazy val rg_box_nfilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_nfilvl_wstp_h)
  /**
   * Tlrule form of the left weak-step rule.
   */
  lazy val rg_box_nfilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_wstp_h0)
  def rg_box_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_box_nfilvl_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, true, $Phi0)] <||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, $Phi0)] <||nf $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, not blocked, $Phi0)] <||nf $beta] $phi""")
  /**
   * A dnf whose blocked slot is true matches neither the step rule nor the blocked-step rule; this
   * rule replaces true by blocked in one goal and by not blocked in the other, so each goal
   * matches exactly one of them.
   */
  lazy val rg_box_nfilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked split", pv_rg_box_nfilvl_blck_h)
  /**
   * Tlrule form of the left blocked-split rule.
   */
  lazy val rg_box_nfilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_blck_h0)
  def rg_box_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_box_nfilvl_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, \X $Phi0)] <||nf $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, blocked, \X $Phi0)] ||nfb> $beta] $phi""")
  /**
   * The moving side is kept unchanged, including \X $Phi0; only the operator changes from <||nf to
   * ||nfb>, so beta becomes the side that moves next while alpha's blocked step waits.
   */
  lazy val rg_box_nfilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked step", pv_rg_box_nfilvl_bstp_h)
  /**
   * Tlrule form of the left blocked-step rule; the ||nfb> goal it creates is handled by the
   * right-b rules further below.
   */
  lazy val rg_box_nfilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvl_bstp_h0)
  def rg_box_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_nfilvr_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL $Phi1 or $Phi2]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL $Phi1]] $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL $Phi2]] $phi""")
  /**
   * Mirror of the left disjunction rule with beta moving under ||nf>: [PL $Phi1 or $Phi2] on the
   * right yields two goals, and alpha, Rely, Guar, INV and phi are copied into both.
   */
  lazy val rg_box_nfilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_nfilvr_dis)
  /**
   * Tlrule form of the right disjunction rule.
   */
  lazy val rg_box_nfilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_dis0)
  def rg_box_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_nfilvr_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL ex $vl. $Phi]] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL $Phi0]] $phi""")
  /**
   * Same sparam_quant use as in the left rule, but the context pattern lists alpha instead of
   * beta, because here alpha is the component not touched by the rule.
   */
  lazy val rg_box_nfilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_nfilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the right existential rule.
   */
  lazy val rg_box_nfilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_ex0)
  def rg_box_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_nfilvr_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL false]] $phi
            <-> true""")
  /**
   * A right moving side [PL false] gives true, regardless of alpha.
   */
  lazy val rg_box_nfilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_nfilvr_false)
  /**
   * Tlrule form of the right "rg box false" rule.
   */
  lazy val rg_box_nfilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_false0)
  def rg_box_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_nfilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> $alpha1] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> $alpha2] $phi)""")
  /**
   * Lemma for the right moving side: the premise is the same run inclusion of alpha2 in alpha1,
   * and the conclusion moves a box fact from alpha ||nf> alpha1 to alpha ||nf> alpha2, with alpha
   * fixed.
   */
  lazy val rg_box_nfilvr_lem0 = prims_dnf(prims_lem("rg box r lem", pv_rg_box_nfilvr_lem))
  /**
   * Same down, rule, up pattern as the left lemma function, driven by the "rg box r lem"
   * primitive.
   */
  def rg_box_nfilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // The down step fixes both the state for ruf and mt for the up step.
      val (downstate, mt) = rg_box_nfilvr_lem0.prims_downfun(state)
      // ruf works only on the lemma's down state.
      val rulestate = ruf(downstate)
      // The original state, mt and ruf's result all come from this call and are used once.
      rg_box_nfilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_nfilvr_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, $blck, last)]] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha] $phi)""")
  /**
   * When beta ends now, the goal continues with alpha alone under $tau0 and $blck0; the parameter
   * functions are the same as in the left last rule.
   */
  lazy val rg_box_nfilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_nfilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the right last rule.
   */
  lazy val rg_box_nfilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_lst_h0)
  def rg_box_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_nfilvr_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, not blocked, \X $Phi0)]] $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf [PL $Phi0]] $phi)""")
  /**
   * Right step: beta's unblocked, non-last step must satisfy Guar and carry INV to $INVp; under
   * Guar, Rely and INV leading to $INVd, the box holds next for alpha ||nf [PL $Phi0], again
   * undirected.
   */
  lazy val rg_box_nfilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_nfilvr_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the right step rule.
   */
  lazy val rg_box_nfilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_stp_h0)
  def rg_box_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_nfilvr_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, $blck, \W $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, $blck, last)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi""")
  /**
   * Splits a right weak next into the last case and the \X case, keeping alpha and the operator
   * ||nf> in both.
   */
  lazy val rg_box_nfilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_nfilvr_wstp_h)
  /**
   * Tlrule form of the right weak-step rule.
   */
  lazy val rg_box_nfilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_wstp_h0)
  def rg_box_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_box_nfilvr_blck_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, true, $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, blocked, $Phi0)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, not blocked, $Phi0)]] $phi""")
  /**
   * Right blocked split: true in beta's blocked slot becomes blocked in one goal and not blocked
   * in the other, so the right step rule or the right blocked-step rule can match each.
   */
  lazy val rg_box_nfilvr_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked split", pv_rg_box_nfilvr_blck_h)
  /**
   * Tlrule form of the right blocked-split rule.
   */
  lazy val rg_box_nfilvr_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_blck_h0)
  def rg_box_nfilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_box_nfilvr_bstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nf> [PL tl-dnf($tau, blocked, \X $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha <||nfb [PL tl-dnf($tau, blocked, \X $Phi0)]] $phi""")
  /**
   * Mirror of the left blocked step: beta's blocked dnf is kept and the operator becomes <||nfb,
   * so alpha moves next while beta waits.
   */
  lazy val rg_box_nfilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box blocked step", pv_rg_box_nfilvr_bstp_h)
  /**
   * Tlrule form of the right blocked-step rule; its <||nfb goal is handled by the left-b rules.
   */
  lazy val rg_box_nfilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvr_bstp_h0)
  def rg_box_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_nfilvlb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2] <||nfb $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1] <||nfb $beta] $phi and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2] <||nfb $beta] $phi""")
  /**
   * Disjunction rule for the <||nfb operator, reached after the other side's blocked step; both
   * goals keep <||nfb, so the blocked mark on beta survives the case split.
   */
  lazy val rg_box_nfilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_nfilvlb_dis)
  /**
   * Tlrule form of the left-b disjunction rule.
   */
  lazy val rg_box_nfilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_dis0)
  def rg_box_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_nfilvlb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi] <||nfb $beta] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] <||nfb $beta] $phi""")
  /**
   * Same parameters as the <||nf existential rule, with beta in the context pattern; only the
   * operator differs.
   */
  lazy val rg_box_nfilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_nfilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the left-b existential rule.
   */
  lazy val rg_box_nfilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_ex0)
  def rg_box_nfilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_nfilvlb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false] <||nfb $beta] $phi
            <-> true""")
  /**
   * [PL false] on the moving side of <||nfb gives true, as for <||nf.
   */
  lazy val rg_box_nfilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_nfilvlb_false)
  /**
   * Tlrule form of the left-b false rule.
   */
  lazy val rg_box_nfilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_false0)
  def rg_box_nfilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_nfilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1 <||nfb $beta] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 <||nfb $beta] $phi)""")
  /**
   * Lemma function primitive for the <||nfb operator, named "rg box lb lem"; the run-inclusion
   * premise is the same as for the other lemmas.
   */
  lazy val rg_box_nfilvlb_lem0 = prims_dnf(prims_lem("rg box lb lem", pv_rg_box_nfilvlb_lem))
  /**
   * Caller's rule function is run between down and up steps of the left-b lemma, as in the other
   * lemma functions.
   */
  def rg_box_nfilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // mt from this down step must be passed to the up step below.
      val (downstate, mt) = rg_box_nfilvlb_lem0.prims_downfun(state)
      // ruf sees only the down state.
      val rulestate = ruf(downstate)
      // Up step with original state, mt and ruf's result.
      rg_box_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_nfilvlb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||nfb $beta] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $phi)""")
  /**
   * For <||nfb, the moving side ending now leaves beta alone, under $tau0 and $blck0 from the same
   * parameter functions as the other last rules.
   */
  lazy val rg_box_nfilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_nfilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the left-b last rule.
   */
  lazy val rg_box_nfilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_lst_h0)
  def rg_box_nfilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_nfilvlb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta] $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ||nf $beta] $phi)""")
  /**
   * Unlike the <||nf step rule, the blocked slot stays the pattern variable $blck, so this matches
   * any blocked value; its conditions carry $blck instead of not blocked. After the step the goal
   * again uses the undirected ||nf, which ends the blocked mode.
   */
  lazy val rg_box_nfilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_nfilvlb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the left-b step rule. No blocked-split or blocked-step rule exists for <||nfb
   * here, because this step rule already accepts any $blck.
   */
  lazy val rg_box_nfilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_stp_h0)
  def rg_box_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_nfilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)] <||nfb $beta] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)] <||nfb $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta] $phi""")
  /**
   * Weak next under <||nfb: last case plus \X case, both keeping <||nfb.
   */
  lazy val rg_box_nfilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_nfilvlb_wstp_h)
  /**
   * Tlrule form of the left-b weak-step rule.
   */
  lazy val rg_box_nfilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvlb_wstp_h0)
  def rg_box_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_box_nfilvrb_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL $Phi1 or $Phi2]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL $Phi1]] $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL $Phi2]] $phi""")
  /**
   * Disjunction rule for ||nfb>, reached after alpha's blocked step; both goals keep ||nfb>.
   */
  lazy val rg_box_nfilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box dis", pv_rg_box_nfilvrb_dis)
  /**
   * Tlrule form of the right-b disjunction rule.
   */
  lazy val rg_box_nfilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_dis0)
  def rg_box_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_box_nfilvrb_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL ex $vl. $Phi]] $phi
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL $Phi0]] $phi""")
  /**
   * Existential under ||nfb>, with alpha in the context pattern passed to sparam_quant.
   */
  lazy val rg_box_nfilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box ex", pv_rg_box_nfilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the right-b existential rule.
   */
  lazy val rg_box_nfilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_ex0)
  def rg_box_nfilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_box_nfilvrb_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL false]] $phi
            <-> true""")
  /**
   * [PL false] as the right side of ||nfb> gives true.
   */
  lazy val rg_box_nfilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box false", pv_rg_box_nfilvrb_false)
  /**
   * Tlrule form of the right-b false rule.
   */
  lazy val rg_box_nfilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_false0)
  def rg_box_nfilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_box_nfilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> $alpha1] $phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> $alpha2] $phi)""")
  /**
   * Lemma primitive "rg box rb lem": run inclusion of alpha2 in alpha1 moves a box fact from alpha
   * ||nfb> alpha1 to alpha ||nfb> alpha2.
   */
  lazy val rg_box_nfilvrb_lem0 = prims_dnf(prims_lem("rg box rb lem", pv_rg_box_nfilvrb_lem))
  /**
   * Same down, rule, up pattern as the other lemma functions.
   */
  def rg_box_nfilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Down step fixes downstate and mt for this call.
      val (downstate, mt) = rg_box_nfilvrb_lem0.prims_downfun(state)
      // ruf runs on the down state only.
      val rulestate = ruf(downstate)
      // Up step combines the original state, mt and ruf's result.
      rg_box_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_box_nfilvrb_lst_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL tl-dnf($tau, $blck, last)]] $phi
            <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha] $phi)""")
  /**
   * When beta ends under ||nfb>, alpha continues alone, guarded by $tau0 and $blck0.
   */
  lazy val rg_box_nfilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box last", pv_rg_box_nfilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the right-b last rule.
   */
  lazy val rg_box_nfilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_lst_h0)
  def rg_box_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_box_nfilvrb_stp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha ||nf [PL $Phi0]] $phi)""")
  /**
   * Like the left-b step, $blck stays open and appears in both conditions; after beta's step the
   * goal uses alpha ||nf [PL $Phi0], back to undirected.
   */
  lazy val rg_box_nfilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg box step", pv_rg_box_nfilvrb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the right-b step rule.
   */
  lazy val rg_box_nfilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_stp_h0)
  def rg_box_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_box_nfilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL tl-dnf($tau, $blck, \W $Phi0)]] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL tl-dnf($tau, $blck, last)]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)]] $phi""")
  /**
   * Weak next on the right of ||nfb>: last case plus \X case.
   */
  lazy val rg_box_nfilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg box weak step", pv_rg_box_nfilvrb_wstp_h)
  /**
   * Tlrule form of the right-b weak-step rule.
   */
  lazy val rg_box_nfilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_box_nfilvrb_wstp_h0)
  def rg_box_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_box_nfilvrb_wstp_h0)(state)

  /**
   * Either component makes the next step.
   */
  private lazy val pv_rg_dia_nfilv: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <||nf $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> $beta \> $phi""")
  /**
   * Diamond counterpart of the box split; $Run is an extra slot copied unchanged into both
   * directed goals, as in every diamond pattern in this object.
   */
  lazy val rg_dia_nfilv0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia split", pv_rg_dia_nfilv)
  /**
   * Tlrule form of "rg dia split".
   */
  lazy val rg_dia_nfilv: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilv0)
  def rg_dia_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilv0)(state)

  /**
   * A first component whose step is blocked leaves the next step to the second.
   */
  private lazy val pv_rg_dia_nfilv_blck_1: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] ||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] ||nf> $beta \> $phi""")
  /**
   * Diamond version of the first blocked rule: a blocked first side leaves only the ||nf> goal,
   * with $Run carried along.
   */
  lazy val rg_dia_nfilv_blck_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked 1", pv_rg_dia_nfilv_blck_1)
  /**
   * Tlrule form of "rg dia blocked 1".
   */
  lazy val rg_dia_nfilv_blck_1: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilv_blck_10)
  def rg_dia_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilv_blck_10)(state)

  /**
   * A second component whose step is blocked leaves the next step to the first.
   */
  private lazy val pv_rg_dia_nfilv_blck_2: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf [PL tl-dnf($tau, blocked, $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <||nf [PL tl-dnf($tau, blocked, $Phi0)] \> $phi""")
  /**
   * Diamond version of the second blocked rule: a blocked second side leaves only the <||nf goal.
   */
  lazy val rg_dia_nfilv_blck_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked 2", pv_rg_dia_nfilv_blck_2)
  /**
   * Tlrule form of "rg dia blocked 2".
   */
  lazy val rg_dia_nfilv_blck_2: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilv_blck_20)
  def rg_dia_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilv_blck_20)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_nfilvl_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] <||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] <||nf $beta \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] <||nf $beta \> $phi""")
  /**
   * Diamond disjunction on the left moving side; like the box rule it yields a conjunction of the
   * two cases, each keeping $Run.
   */
  lazy val rg_dia_nfilvl_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_nfilvl_dis)
  /**
   * Tlrule form of the left diamond disjunction rule.
   */
  lazy val rg_dia_nfilvl_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_dis0)
  def rg_dia_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_nfilvl_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] <||nf $beta \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] <||nf $beta \> $phi""")
  /**
   * Same sparam_quant parameters as the box rule, but the context pattern also contains $Run, so
   * the diamond's extra slot is part of the context given to sparam_quant.
   */
  lazy val rg_dia_nfilvl_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_nfilvl_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the left diamond existential rule.
   */
  lazy val rg_dia_nfilvl_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_ex0)
  def rg_dia_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_nfilvl_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] <||nf $beta \> $phi
            <-> true""")
  /**
   * A moving side [PL false] turns the diamond goal into true, as in the box rules.
   */
  lazy val rg_dia_nfilvl_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_nfilvl_false)
  /**
   * Tlrule form of "rg dia false" for <||nf.
   */
  lazy val rg_dia_nfilvl_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_false0)
  def rg_dia_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_nfilvl_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 <||nf $beta \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 <||nf $beta \> $phi)""")
  /**
   * Diamond lemma for the left side: the same run-inclusion premise moves the diamond fact from
   * alpha1 <||nf beta to alpha2 <||nf beta, with $Run unchanged.
   */
  lazy val rg_dia_nfilvl_lem0 = prims_dnf(prims_lem("rg dia l lem", pv_rg_dia_nfilvl_lem))
  /**
   * Wraps ruf between the down and up steps of "rg dia l lem".
   */
  def rg_dia_nfilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // downstate and mt come from one down step.
      val (downstate, mt) = rg_dia_nfilvl_lem0.prims_downfun(state)
      // ruf works on downstate.
      val rulestate = ruf(downstate)
      // Up step uses the original state, mt and ruf's result.
      rg_dia_nfilvl_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_nfilvl_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||nf $beta \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $phi)""")
  /**
   * When alpha ends, the diamond continues over beta alone with the same $Run, under $tau0 and
   * $blck0.
   */
  lazy val rg_dia_nfilvl_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_nfilvl_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of "rg dia last" for <||nf.
   */
  lazy val rg_dia_nfilvl_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_lst_h0)
  def rg_dia_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_nfilvl_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, not blocked, \X $Phi0)] <||nf $beta \> $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ||nf $beta \> $phi)""")
  /**
   * Diamond step: same Guar and INV obligations as the box step, and the next-state goal is the
   * diamond over [PL $Phi0] ||nf beta with $Run kept.
   */
  lazy val rg_dia_nfilvl_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_nfilvl_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the left diamond step rule.
   */
  lazy val rg_dia_nfilvl_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_stp_h0)
  def rg_dia_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_nfilvl_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)] <||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||nf $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nf $beta \> $phi""")
  /**
   * Diamond weak next: last goal plus \X goal, both under <||nf.
   */
  lazy val rg_dia_nfilvl_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_nfilvl_wstp_h)
  /**
   * Tlrule form of the left diamond weak-step rule.
   */
  lazy val rg_dia_nfilvl_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_wstp_h0)
  def rg_dia_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_dia_nfilvl_blck_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, true, $Phi0)] <||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, $Phi0)] <||nf $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, not blocked, $Phi0)] <||nf $beta \> $phi""")
  /**
   * Diamond blocked split: true in the blocked slot becomes blocked and not blocked goals,
   * matching the blocked-step and step rules respectively.
   */
  lazy val rg_dia_nfilvl_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked split", pv_rg_dia_nfilvl_blck_h)
  /**
   * Tlrule form of the left diamond blocked-split rule.
   */
  lazy val rg_dia_nfilvl_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_blck_h0)
  def rg_dia_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_dia_nfilvl_bstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, \X $Phi0)] <||nf $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, blocked, \X $Phi0)] ||nfb> $beta \> $phi""")
  /**
   * Diamond blocked step: alpha's blocked dnf stays, and the operator becomes ||nfb> so beta moves
   * next.
   */
  lazy val rg_dia_nfilvl_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked step", pv_rg_dia_nfilvl_bstp_h)
  /**
   * Tlrule form of the left diamond blocked-step rule.
   */
  lazy val rg_dia_nfilvl_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvl_bstp_h0)
  def rg_dia_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvl_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_nfilvr_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL $Phi1 or $Phi2] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL $Phi1] \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL $Phi2] \> $phi""")
  /**
   * Diamond disjunction on beta's side of ||nf>, giving two goals with alpha and $Run copied.
   */
  lazy val rg_dia_nfilvr_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_nfilvr_dis)
  /**
   * Tlrule form of the right diamond disjunction rule.
   */
  lazy val rg_dia_nfilvr_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_dis0)
  def rg_dia_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_nfilvr_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL ex $vl. $Phi] \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL $Phi0] \> $phi""")
  /**
   * Context pattern names alpha, Rely, Guar, INV, phi and $Run for the renaming of $vl to $vl0.
   */
  lazy val rg_dia_nfilvr_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_nfilvr_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the right diamond existential rule.
   */
  lazy val rg_dia_nfilvr_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_ex0)
  def rg_dia_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_nfilvr_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL false] \> $phi
            <-> true""")
  /**
   * Right moving side [PL false] under the diamond gives true.
   */
  lazy val rg_dia_nfilvr_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_nfilvr_false)
  /**
   * Tlrule form of the right diamond false rule.
   */
  lazy val rg_dia_nfilvr_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_false0)
  def rg_dia_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_nfilvr_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> $alpha1 \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> $alpha2 \> $phi)""")
  /**
   * Diamond lemma for the right side: run inclusion moves the diamond fact from alpha ||nf> alpha1
   * to alpha ||nf> alpha2.
   */
  lazy val rg_dia_nfilvr_lem0 = prims_dnf(prims_lem("rg dia r lem", pv_rg_dia_nfilvr_lem))
  /**
   * Wraps ruf between the down and up steps of "rg dia r lem".
   */
  def rg_dia_nfilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // downstate and mt are taken from the same down step.
      val (downstate, mt) = rg_dia_nfilvr_lem0.prims_downfun(state)
      // ruf is applied to downstate only.
      val rulestate = ruf(downstate)
      // Up step joins the original state, mt and ruf's result.
      rg_dia_nfilvr_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_nfilvr_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, $blck, last)] \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi)""")
  /**
   * When beta ends under ||nf>, the diamond continues over alpha with the same $Run.
   */
  lazy val rg_dia_nfilvr_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_nfilvr_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the right diamond last rule.
   */
  lazy val rg_dia_nfilvr_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_lst_h0)
  def rg_dia_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_nfilvr_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, not blocked, \X $Phi0)] \> $phi
            <->     ($tau and not blocked and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and not blocked and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf [PL $Phi0] \> $phi)""")
  /**
   * Right diamond step: beta's real step must keep Guar and carry INV to $INVp; the next-state
   * goal is the diamond over alpha ||nf [PL $Phi0].
   */
  lazy val rg_dia_nfilvr_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_nfilvr_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the right diamond step rule.
   */
  lazy val rg_dia_nfilvr_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_stp_h0)
  def rg_dia_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_nfilvr_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, $blck, \W $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, $blck, last)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi""")
  /**
   * Right diamond weak next split into last and \X goals under ||nf>.
   */
  lazy val rg_dia_nfilvr_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_nfilvr_wstp_h)
  /**
   * Tlrule form of the right diamond weak-step rule.
   */
  lazy val rg_dia_nfilvr_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_wstp_h0)
  def rg_dia_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_wstp_h0)(state)

  /**
   * A step that may or may not be blocked splits into the two cases.
   */
  private lazy val pv_rg_dia_nfilvr_blck_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, true, $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, blocked, $Phi0)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, not blocked, $Phi0)] \> $phi""")
  /**
   * Right diamond blocked split into blocked and not blocked goals for beta.
   */
  lazy val rg_dia_nfilvr_blck_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked split", pv_rg_dia_nfilvr_blck_h)
  /**
   * Tlrule form of the right diamond blocked-split rule.
   */
  lazy val rg_dia_nfilvr_blck_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_blck_h0)
  def rg_dia_nfilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_blck_h0)(state)

  /**
   * A blocked step of the moving component leaves the next step to the other one (marked blocked).
   */
  private lazy val pv_rg_dia_nfilvr_bstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf> [PL tl-dnf($tau, blocked, \X $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha <||nfb [PL tl-dnf($tau, blocked, \X $Phi0)] \> $phi""")
  /**
   * Beta's blocked step keeps its dnf and switches the operator to <||nfb, so alpha moves next.
   */
  lazy val rg_dia_nfilvr_bstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia blocked step", pv_rg_dia_nfilvr_bstp_h)
  /**
   * Tlrule form of the right diamond blocked-step rule.
   */
  lazy val rg_dia_nfilvr_bstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvr_bstp_h0)
  def rg_dia_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvr_bstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_nfilvlb_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] <||nfb $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] <||nfb $beta \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] <||nfb $beta \> $phi""")
  /**
   * Diamond disjunction under <||nfb; both goals keep the blocked-mode operator and $Run.
   */
  lazy val rg_dia_nfilvlb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_nfilvlb_dis)
  /**
   * Tlrule form of the left-b diamond disjunction rule.
   */
  lazy val rg_dia_nfilvlb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_dis0)
  def rg_dia_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_nfilvlb_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] <||nfb $beta \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] <||nfb $beta \> $phi""")
  /**
   * Same parameters as the <||nf diamond existential, with beta and $Run in the context pattern.
   */
  lazy val rg_dia_nfilvlb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_nfilvlb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $beta] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the left-b diamond existential rule.
   */
  lazy val rg_dia_nfilvlb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_ex0)
  def rg_dia_nfilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_nfilvlb_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] <||nfb $beta \> $phi
            <-> true""")
  /**
   * [PL false] on the moving side of <||nfb gives true for the diamond as well.
   */
  lazy val rg_dia_nfilvlb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_nfilvlb_false)
  /**
   * Tlrule form of the left-b diamond false rule.
   */
  lazy val rg_dia_nfilvlb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_false0)
  def rg_dia_nfilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_nfilvlb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 <||nfb $beta \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 <||nfb $beta \> $phi)""")
  /**
   * Diamond lemma primitive "rg dia lb lem" for <||nfb.
   */
  lazy val rg_dia_nfilvlb_lem0 = prims_dnf(prims_lem("rg dia lb lem", pv_rg_dia_nfilvlb_lem))
  /**
   * Wraps ruf between down and up steps of the left-b diamond lemma.
   */
  def rg_dia_nfilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // mt from this down step belongs to this call only.
      val (downstate, mt) = rg_dia_nfilvlb_lem0.prims_downfun(state)
      // ruf acts on downstate.
      val rulestate = ruf(downstate)
      // Up step with the original state, mt and ruf's result.
      rg_dia_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_nfilvlb_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||nfb $beta \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $phi)""")
  /**
   * alpha ending under <||nfb leaves the diamond over beta alone, with $Run.
   */
  lazy val rg_dia_nfilvlb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_nfilvlb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the left-b diamond last rule.
   */
  lazy val rg_dia_nfilvlb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_lst_h0)
  def rg_dia_nfilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_nfilvlb_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta \> $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ||nf $beta \> $phi)""")
  /**
   * As in the box left-b step, $blck stays a pattern variable and appears in both conditions; the
   * next-state goal returns to ||nf.
   */
  lazy val rg_dia_nfilvlb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_nfilvlb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the left-b diamond step rule; no blocked split or blocked step is defined for
   * <||nfb.
   */
  lazy val rg_dia_nfilvlb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_stp_h0)
  def rg_dia_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_nfilvlb_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)] <||nfb $beta \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)] <||nfb $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)] <||nfb $beta \> $phi""")
  /**
   * Weak next under <||nfb: last and \X goals, both keeping <||nfb.
   */
  lazy val rg_dia_nfilvlb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_nfilvlb_wstp_h)
  /**
   * Tlrule form of the left-b diamond weak-step rule.
   */
  lazy val rg_dia_nfilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvlb_wstp_h0)
  def rg_dia_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvlb_wstp_h0)(state)

  /**
   * A disjunction in the moving component: both cases.
   */
  private lazy val pv_rg_dia_nfilvrb_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL $Phi1 or $Phi2] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL $Phi1] \> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL $Phi2] \> $phi""")
  /**
   * Diamond disjunction under ||nfb>, both goals keeping ||nfb> and $Run.
   */
  lazy val rg_dia_nfilvrb_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia dis", pv_rg_dia_nfilvrb_dis)
  /**
   * Tlrule form of the right-b diamond disjunction rule.
   */
  lazy val rg_dia_nfilvrb_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_dis0)
  def rg_dia_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_dis0)(state)

  /**
   * An existential in the moving component (vl renamed away from the context).
   */
  private lazy val pv_rg_dia_nfilvrb_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL ex $vl. $Phi] \> $phi
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL $Phi0] \> $phi""")
  /**
   * Context pattern for the renaming lists alpha, Rely, Guar, INV, phi and $Run.
   */
  lazy val rg_dia_nfilvrb_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia ex", pv_rg_dia_nfilvrb_ex,
                sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Rely and $Guar and $INV and $phi and $Run"""), vl0mv, bigphi0mv))
  /**
   * Tlrule form of the right-b diamond existential rule.
   */
  lazy val rg_dia_nfilvrb_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_ex0)
  def rg_dia_nfilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_ex0)(state)

  /**
   * A moving component without run.
   */
  private lazy val pv_rg_dia_nfilvrb_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL false] \> $phi
            <-> true""")
  /**
   * [PL false] on the right of ||nfb> gives true.
   */
  lazy val rg_dia_nfilvrb_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia false", pv_rg_dia_nfilvrb_false)
  /**
   * Tlrule form of the right-b diamond false rule.
   */
  lazy val rg_dia_nfilvrb_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_false0)
  def rg_dia_nfilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_false0)(state)

  /**
   * The moving component is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_rg_dia_nfilvrb_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> $alpha1 \> $phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> $alpha2 \> $phi)""")
  /**
   * Diamond lemma primitive "rg dia rb lem": run inclusion moves the diamond fact from alpha
   * ||nfb> alpha1 to alpha ||nfb> alpha2.
   */
  lazy val rg_dia_nfilvrb_lem0 = prims_dnf(prims_lem("rg dia rb lem", pv_rg_dia_nfilvrb_lem))
  /**
   * Last of the lemma functions; it has the same down, rule, up structure.
   */
  def rg_dia_nfilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // downstate and mt from one down step.
      val (downstate, mt) = rg_dia_nfilvrb_lem0.prims_downfun(state)
      // ruf sees only downstate.
      val rulestate = ruf(downstate)
      // Up step with the original state, mt and ruf's result.
      rg_dia_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The moving component ends now: the other one runs alone.
   */
  private lazy val pv_rg_dia_nfilvrb_lst_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL tl-dnf($tau, $blck, last)] \> $phi
            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi)""")
  /**
   * beta ending under ||nfb> leaves the diamond over alpha alone, with $Run.
   */
  lazy val rg_dia_nfilvrb_lst_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia last", pv_rg_dia_nfilvrb_lst_h,
                sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Tlrule form of the right-b diamond last rule.
   */
  lazy val rg_dia_nfilvrb_lst_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_lst_h0)
  def rg_dia_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_lst_h0)(state)

  /**
   * A step of the moving component: it keeps Guar and INV; then either component may move again.
   */
  private lazy val pv_rg_dia_nfilvrb_stp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi
            <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
               and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                    -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nf [PL $Phi0] \> $phi)""")
  /**
   * Right-b diamond step with open $blck; afterwards the goal is the diamond over alpha ||nf [PL
   * $Phi0], undirected again.
   */
  lazy val rg_dia_nfilvrb_stp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rg dia step", pv_rg_dia_nfilvrb_stp_h,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  /**
   * Tlrule form of the right-b diamond step rule.
   */
  lazy val rg_dia_nfilvrb_stp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_stp_h0)
  def rg_dia_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_stp_h0)(state)

  /**
   * A weak next splits into the case where the moving component ends now and the strong-next case.
   */
  private lazy val pv_rg_dia_nfilvrb_wstp_h: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL tl-dnf($tau, $blck, \W $Phi0)] \> $phi
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL tl-dnf($tau, $blck, last)] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ||nfb> [PL tl-dnf($tau, $blck, \X $Phi0)] \> $phi""")
  /**
   * Weak next on the right of ||nfb>, split into last and \X goals.
   */
  lazy val rg_dia_nfilvrb_wstp_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rg dia weak step", pv_rg_dia_nfilvrb_wstp_h)
  /**
   * Tlrule form of the right-b diamond weak-step rule; like the other Tlrule and _fun values, it
   * is built only on first use.
   */
  lazy val rg_dia_nfilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = primrule_to_rule(rg_dia_nfilvrb_wstp_h0)
  def rg_dia_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(rg_dia_nfilvrb_wstp_h0)(state)
}
