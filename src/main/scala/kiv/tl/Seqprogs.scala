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
 * Rules of the sequential programs as formulas [: vl | prog] (the trace is a run of prog with the frame vl):
 * each construct is unfolded into its first step (tl-dnf(tau, blck, \\X rest)) or its cases.
 */
object Seqprogs {

  /**
   * skip is one unblocked step that keeps the frame.
   */
  private lazy val pv_prg_skip_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | skip]
            <-> tl-dnf($tau0, not blocked, \X last)""")
  lazy val prg_skip_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("skip dnf", pv_prg_skip_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_skip_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_skip_dnf_new0)
  def prg_skip_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_skip_dnf_new0)(state)

  /**
   * abort has no run.
   */
  private lazy val pv_prg_abort_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | abort]
            <-> false""")
  lazy val prg_abort_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("abort dnf", pv_prg_abort_dnf_new)
  lazy val prg_abort_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_abort_dnf_new0)
  def prg_abort_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_abort_dnf_new0)(state)

  /**
   * pblocked is one blocked step that keeps the frame.
   */
  private lazy val pv_prg_pblocked_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | pblocked]
            <-> tl-dnf($tau0, blocked, \X last)""")
  lazy val prg_pblocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("pblocked dnf", pv_prg_pblocked_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_pblocked_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_pblocked_dnf_new0)
  def prg_pblocked_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_pblocked_dnf_new0)(state)

  /**
   * An assignment is one unblocked step (tau0: the assigned values, the rest of the frame kept).
   */
  private lazy val pv_prg_assign_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | $asg]
            <-> tl-dnf($tau0, not blocked, \X last)""")
  lazy val prg_assign_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("assign dnf", pv_prg_assign_dnf_new,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val prg_assign_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_assign_dnf_new0)
  def prg_assign_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_assign_dnf_new0)(state)

  /**
   * skip as conjunction: the step keeps the frame, is not blocked, and ends the program.
   */
  private lazy val pv_prg_skip_cnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | skip]
            <-> tl-cnf(not $tau0, true, false) and tl-cnf(true, blocked, false) and tl-cnf(true, true, \X last)""")
  lazy val prg_skip_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("skip cnf", pv_prg_skip_cnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_skip_cnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_skip_cnf_new0)
  def prg_skip_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_skip_cnf_new0)(state)

  /**
   * abort has no run.
   */
  private lazy val pv_prg_abort_cnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | abort]
            <-> false""")
  lazy val prg_abort_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("abort cnf", pv_prg_abort_cnf_new)
  lazy val prg_abort_cnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_abort_cnf_new0)
  def prg_abort_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_abort_cnf_new0)(state)

  /**
   * An assignment as conjunction of its step conditions.
   */
  private lazy val pv_prg_assign_cnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | $asg]
            <-> tl-cnf(not $tau0, true, false) and tl-cnf(true, blocked, false) and tl-cnf(true, true, \X last)""")
  lazy val prg_assign_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("assign cnf", pv_prg_assign_cnf_new,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val prg_assign_cnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_assign_cnf_new0)
  def prg_assign_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_assign_cnf_new0)(state)

  /**
   * The test of if is an unblocked step that keeps the frame; the branch of its value runs from the next state.
   */
  private lazy val pv_prg_if_simp: PatExpr = Parse.parse_patexpr("""[: $vl2 | if $eps then $alpha else $beta]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  lazy val prg_if_simp0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if", pv_prg_if_simp,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_if_simp: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_if_simp0)
  def prg_if_simp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_if_simp0)(state)

  def prg_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_if_simp_fun(state)

  /**
   * if as conjunction of its two cases.
   */
  private lazy val pv_prg_if_cnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | if $eps then $alpha else $beta]
            <-> ($eps -> tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha]))
                and (not $eps -> tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  lazy val prg_if_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if cnf", pv_prg_if_cnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_if_cnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_if_cnf_new0)
  def prg_if_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_if_cnf_new0)(state)

  /**
   * if with the test true.
   */
  private lazy val pv_prg_if_pos: PatExpr = Parse.parse_patexpr("""[: $vl2 | if true then $alpha else $beta]
            <-> tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha])""")
  lazy val prg_if_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if pos", pv_prg_if_pos,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_if_pos: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_if_pos0)
  def prg_if_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_if_pos0)(state)

  /**
   * if with the test false.
   */
  private lazy val pv_prg_if_neg: PatExpr = Parse.parse_patexpr("""[: $vl2 | if false then $alpha else $beta]
            <-> tl-dnf($tau0, not blocked, \X [: $vl2 | $beta])""")
  lazy val prg_if_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if neg", pv_prg_if_neg,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_if_neg: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_if_neg0)
  def prg_if_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_if_neg0)(state)

  /** if with a test that is true or false. */
  def prg_if_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prg_if_pos_fun _, prg_if_neg_fun _)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_prg_itlif_simp: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* $eps then $alpha else $beta]
            <-> ($eps and [: $vl2 | $alpha]) or (not $eps and [: $vl2 | $beta])""")
  lazy val prg_itlif_simp0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif", pv_prg_itlif_simp)
  lazy val prg_itlif_simp: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlif_simp0)
  def prg_itlif_simp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlif_simp0)(state)

  def prg_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlif_simp_fun(state)

  /**
   * if* as conjunction of its two cases.
   */
  private lazy val pv_prg_itlif_cnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* $eps then $alpha else $beta]
            <-> ($eps -> [: $vl2 | $alpha]) and (not $eps -> [: $vl2 | $beta])""")
  lazy val prg_itlif_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif cnf", pv_prg_itlif_cnf_new)
  lazy val prg_itlif_cnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlif_cnf_new0)
  def prg_itlif_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlif_cnf_new0)(state)

  /**
   * if* with the test true.
   */
  private lazy val pv_prg_itlif_pos: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* true then $alpha else $beta]
            <-> [: $vl2 | $alpha]""")
  lazy val prg_itlif_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif pos", pv_prg_itlif_pos)
  lazy val prg_itlif_pos: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlif_pos0)
  def prg_itlif_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlif_pos0)(state)

  /**
   * if* with the test false.
   */
  private lazy val pv_prg_itlif_neg: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* false then $alpha else $beta]
            <-> [: $vl2 | $beta]""")
  lazy val prg_itlif_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif neg", pv_prg_itlif_neg)
  lazy val prg_itlif_neg: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlif_neg0)
  def prg_itlif_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlif_neg0)(state)

  /** if* with a test that is true or false. */
  def prg_itlif_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prg_itlif_pos_fun _, prg_itlif_neg_fun _)(state)

  /**
   * The test of while is an unblocked step that keeps the frame; the body and the loop follow when it holds.
   */
  private lazy val pv_prg_while_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | while $eps do $alpha]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha; while $eps do $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X last))""")
  lazy val prg_while_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("while", pv_prg_while_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_while_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_while_dnf_new0)
  def prg_while_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_while_dnf_new0)(state)

  def prg_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_while_dnf_new_fun(state)

  /**
   * while with the test true.
   */
  private lazy val pv_prg_while_pos: PatExpr = Parse.parse_patexpr("""[: $vl2 | while true do $alpha]
            <-> tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha; while true do $alpha])""")
  lazy val prg_while_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("while pos", pv_prg_while_pos,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_while_pos: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_while_pos0)
  def prg_while_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_while_pos0)(state)

  /**
   * while with the test false.
   */
  private lazy val pv_prg_while_neg: PatExpr = Parse.parse_patexpr("""[: $vl2 | while false do $alpha]
            <-> tl-dnf($tau0, not blocked, \X last)""")
  lazy val prg_while_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("while neg", pv_prg_while_neg,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_while_neg: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_while_neg0)
  def prg_while_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_while_neg0)(state)

  /** while with a test that is true or false. */
  def prg_while_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prg_while_pos_fun _, prg_while_neg_fun _)(state)

  /**
   * while* tests without a step: it ends at once when the test is false.
   */
  private lazy val pv_prg_itlwhile_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | while* $eps do $alpha]
            <-> ($eps and [: $vl2 | $alpha; while* $eps do $alpha]) or (not $eps and last)""")
  lazy val prg_itlwhile_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlwhile", pv_prg_itlwhile_dnf_new)
  lazy val prg_itlwhile_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlwhile_dnf_new0)
  def prg_itlwhile_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlwhile_dnf_new0)(state)

  def prg_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlwhile_dnf_new_fun(state)

  /**
   * while* with the test true.
   */
  private lazy val pv_prg_itlwhile_pos: PatExpr = Parse.parse_patexpr("""[: $vl2 | while* true do $alpha]
            <-> [: $vl2 | $alpha; while* true do $alpha]""")
  lazy val prg_itlwhile_pos0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlwhile pos", pv_prg_itlwhile_pos)
  lazy val prg_itlwhile_pos: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlwhile_pos0)
  def prg_itlwhile_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlwhile_pos0)(state)

  /**
   * while* with the test false.
   */
  private lazy val pv_prg_itlwhile_neg: PatExpr = Parse.parse_patexpr("""[: $vl2 | while* false do $alpha]
            <-> last""")
  lazy val prg_itlwhile_neg0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlwhile neg", pv_prg_itlwhile_neg)
  lazy val prg_itlwhile_neg: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlwhile_neg0)
  def prg_itlwhile_neg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlwhile_neg0)(state)

  /** while* with a test that is true or false. */
  def prg_itlwhile_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prg_itlwhile_pos_fun _, prg_itlwhile_neg_fun _)(state)

  /**
   * Not in the last state, while* runs its body.
   */
  private lazy val pv_prg_nlast_itlwhl: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | while* $eps do $alpha] <-> $eps and [: $vl2 | $alpha; while* $eps do $alpha])""")
  lazy val prg_nlast_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("nlast itlwhile", pv_prg_nlast_itlwhl)
  lazy val prg_nlast_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_nlast_itlwhl0)
  def prg_nlast_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_nlast_itlwhl0)(state)

  /**
   * In the last state while* ends at once, so its test is false.
   */
  private lazy val pv_prg_last_itlwhl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while* $eps do $alpha] <-> not $eps)""")
  lazy val prg_last_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last itlwhile", pv_prg_last_itlwhl)
  lazy val prg_last_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_itlwhl0)
  def prg_last_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_itlwhl0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_prg_last_whl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while $eps do $alpha] <-> false)""")
  lazy val prg_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last while", pv_prg_last_whl)
  lazy val prg_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_whl0)
  def prg_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_whl0)(state)

  /**
   * The choice of or is an unblocked step that keeps the frame.
   */
  private lazy val pv_prg_por: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha or $beta]
            <-> tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha])
                or tl-dnf($tau0, not blocked, \X [: $vl2 | $beta])""")
  lazy val prg_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("or", pv_prg_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val prg_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_por0)
  def prg_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_por0)(state)

  /**
   * or* chooses without a step.
   */
  private lazy val pv_prg_itlpor: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha or* $beta]
            <-> [: $vl2 | $alpha] or [: $vl2 | $beta]""")
  lazy val prg_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlor", pv_prg_itlpor)
  lazy val prg_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlpor0)
  def prg_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlpor0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_prg_last_por: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $alpha or $beta] <-> false)""")
  lazy val prg_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last or", pv_prg_last_por)
  lazy val prg_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_por0)
  def prg_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_por0)(state)

  /**
   * let: new local variables vl0 with their initial values (eqs0), then an unblocked step.
   */
  private lazy val pv_prg_let: PatExpr = Parse.parse_patexpr("""[: $vl2 | let $vdl in $alpha]
            <-> ex $vl0. $eqs0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0])""")
  lazy val prg_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("let", pv_prg_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val prg_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_let0)
  def prg_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_let0)(state)

  /**
   * let*: new local variables vl0 with their initial values, without a step.
   */
  private lazy val pv_prg_itllet: PatExpr = Parse.parse_patexpr("""[: $vl2 | let* $vdl in $alpha]
            <-> ex $vl0. $eqs0 and [: $vl2 | $alpha0]""")
  lazy val prg_itllet0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("itllet", pv_prg_itllet,
                sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eqs0mv, alpha0mv))
  lazy val prg_itllet: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itllet0)
  def prg_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itllet0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_prg_last_let: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | let $vdl in $alpha] <-> false)""")
  lazy val prg_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last let", pv_prg_last_let)
  lazy val prg_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_let0)
  def prg_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_let0)(state)

  /**
   * choose picks values vl0 with eps, with an unblocked step.
   */
  private lazy val pv_prg_chs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose $vl with $eps in $alpha]
            <-> ex $vl0. $eps0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0])""")
  lazy val prg_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("choose", pv_prg_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val prg_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_chs0)
  def prg_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_chs0)(state)

  /**
   * choose with ifnone: the ifnone program runs when no values satisfy eps.
   */
  private lazy val pv_prg_fullchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose $vl with $eps in $alpha ifnone $beta]
            <-> (ex $vl0. $eps0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0]))
                or (not (ex $vl. $eps) and tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  lazy val prg_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("fullchoose", pv_prg_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val prg_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_fullchs0)
  def prg_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_fullchs0)(state)

  /**
   * choose* picks values vl0 with eps without a step.
   */
  private lazy val pv_prg_itlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose* $vl with $eps in $alpha]
            <-> ex $vl0. $eps0 and [: $vl2 | $alpha0]""")
  lazy val prg_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("itlchoose", pv_prg_itlchs,
                sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv))
  lazy val prg_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_itlchs0)
  def prg_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_itlchs0)(state)

  /**
   * choose* with ifnone.
   */
  private lazy val pv_prg_fullitlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose* $vl with $eps in $alpha ifnone $beta]
            <-> (ex $vl0. $eps0 and [: $vl2 | $alpha0]) or (not (ex $vl. $eps) and [: $vl2 | $beta])""")
  lazy val prg_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("fullitlchoose", pv_prg_fullitlchs,
                sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv))
  lazy val prg_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_fullitlchs0)
  def prg_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_fullitlchs0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_prg_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | choose $vl with $eps in $alpha ifnone $beta] <-> false)""")
  lazy val prg_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last fullchoose", pv_prg_last_fullchs)
  lazy val prg_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_fullchs0)
  def prg_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_fullchs0)(state)

  /**
   * pstar runs the body zero or more times.
   */
  private lazy val pv_prg_pstar_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | pstar $alpha]
            <-> [: $vl2 | $alpha; pstar $alpha] or last""")
  lazy val prg_pstar_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("pstar", pv_prg_pstar_dnf_new)
  lazy val prg_pstar_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_pstar_dnf_new0)
  def prg_pstar_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_pstar_dnf_new0)(state)

  def prg_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_pstar_dnf_new_fun(state)

  /**
   * Not in the last state, pstar runs its body.
   */
  private lazy val pv_prg_nlast_pstar: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | pstar $alpha] <-> [: $vl2 | $alpha; pstar $alpha])""")
  lazy val prg_nlast_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("nlast pstar", pv_prg_nlast_pstar)
  lazy val prg_nlast_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_nlast_pstar0)
  def prg_nlast_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_nlast_pstar0)(state)

  /**
   * In the last state pstar ends with zero runs.
   */
  private lazy val pv_prg_last_pstar: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | pstar $alpha] <-> true)""")
  lazy val prg_last_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last pstar", pv_prg_last_pstar)
  lazy val prg_last_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_pstar0)
  def prg_last_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_pstar0)(state)

  // ------------------------------------------------------------------------------------------
  // with exceptions (normal end: last and not lastexc())

  /**
   * choose picks values vl0 with eps, with an unblocked step.
   */
  private lazy val pv_excprg_chs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose $vl with $eps in $alpha]
            <-> ex $vl0. $eps0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0])""")
  lazy val excprg_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("choose", pv_excprg_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excprg_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_chs0)
  def excprg_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_chs0)(state)

  /**
   * choose with ifnone: the ifnone program runs when no values satisfy eps.
   */
  private lazy val pv_excprg_fullchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose $vl with $eps in $alpha ifnone $beta]
            <-> (ex $vl0. $eps0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0]))
                or (not (ex $vl. $eps) and tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  lazy val excprg_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("fullchoose", pv_excprg_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excprg_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_fullchs0)
  def excprg_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_fullchs0)(state)

  /**
   * choose* with ifnone.
   */
  private lazy val pv_excprg_fullitlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose* $vl with $eps in $alpha ifnone $beta]
            <-> (ex $vl0. $eps0 and [: $vl2 | $alpha0]) or (not (ex $vl. $eps) and [: $vl2 | $beta])""")
  lazy val excprg_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("fullitlchoose", pv_excprg_fullitlchs,
                sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv))
  lazy val excprg_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_fullitlchs0)
  def excprg_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_fullitlchs0)(state)

  /**
   * choose* picks values vl0 with eps without a step.
   */
  private lazy val pv_excprg_itlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | choose* $vl with $eps in $alpha]
            <-> ex $vl0. $eps0 and [: $vl2 | $alpha0]""")
  lazy val excprg_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("itlchoose", pv_excprg_itlchs,
                sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv))
  lazy val excprg_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_itlchs0)
  def excprg_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_itlchs0)(state)

  /**
   * let*: new local variables vl0 with their initial values, without a step.
   */
  private lazy val pv_excprg_itllet_dnf: PatExpr = Parse.parse_patexpr("""[: $vl2 | let* $vdl in $alpha]
            <-> ex $vl0. $eqs0 and [: $vl2 | $alpha0]""")
  lazy val excprg_itllet_dnf0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("itllet", pv_excprg_itllet_dnf,
                sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eqs0mv, alpha0mv))
  lazy val excprg_itllet_dnf: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_itllet_dnf0)
  def excprg_itllet_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_itllet_dnf0)(state)

  /**
   * or* chooses without a step.
   */
  private lazy val pv_excprg_itlpor: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha or* $beta]
            <-> [: $vl2 | $alpha] or [: $vl2 | $beta]""")
  lazy val excprg_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlor", pv_excprg_itlpor)
  lazy val excprg_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_itlpor0)
  def excprg_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_itlpor0)(state)

  /**
   * let: new local variables vl0 with their initial values (eqs0), then an unblocked step.
   */
  private lazy val pv_excprg_let: PatExpr = Parse.parse_patexpr("""[: $vl2 | let $vdl in $alpha]
            <-> ex $vl0. $eqs0 and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha0])""")
  lazy val excprg_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("let", pv_excprg_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val excprg_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_let0)
  def excprg_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_let0)(state)

  /**
   * The choice of or is an unblocked step that keeps the frame.
   */
  private lazy val pv_excprg_por: PatExpr = Parse.parse_patexpr("""[: $vl2 | $alpha or $beta]
            <-> tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha])
                or tl-dnf($tau0, not blocked, \X [: $vl2 | $beta])""")
  lazy val excprg_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("or", pv_excprg_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_por0)
  def excprg_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_por0)(state)


  // ------------------------------------------------------------------------------------------
  // last compositions and atomic blocks

  /**
   * In the last state a composition runs both programs at once (without steps).
   */
  private lazy val pv_lst_comp: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $alpha; $beta] <-> [: $vl2 | $alpha] and [: $vl2 | $beta])""")
  lazy val lst_comp0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last comp", pv_lst_comp)
  lazy val lst_comp: Tlrule[Tlseq, Tlseq] = primrule_to_rule(lst_comp0)
  def lst_comp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(lst_comp0)(state)

  /** An atomic block as formula: see RGbasic.vl_atomic_fun. */
  def prg_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = vl_atomic_fun(false)(state)

  /** A call: unfolded to the body of the procedure (see RGbasic.call_unfold_fun). */
  def prg_call_fun(stepp: Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] = call_unfold_fun(stepp)(state)

  /**
   * A call whose value arguments simplify: each value argument that is a formula is simplified
   * propositionally (PropSimp.prop_simp_expr), so that the let of the unfolded call binds the
   * simplified values. The result is the same program formula with the simplified call; fails when
   * no value argument changes (the step before prg_call_fun(true) is optional).
   */
  def prg_call_simp_val_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val call = RGbasic.formula_call(phi)
    val apl = call.apl
    val newvals = apl.avalueparams.map {
      case e: Expr if e.typ == bool_type => prop_simp_expr(e): PExpr
      case pe => pe
    }
    if (newvals.zip(apl.avalueparams).forall { case (a, b) => a == b }) fail()
    val newcall = kiv.prog.Call(call.proc, kiv.prog.Apl(newvals, apl.avarparams, apl.aoutparams))
    state.setSt_obj(Tlseq(env, RGbasic.with_program(phi, newcall)))
  }

  /**
   * The chop star: a first part of Phi that is not empty, chopped with the star again, or the empty trace.
   */
  private lazy val pv_prg_star: PatExpr = Parse.parse_patexpr("""star $Phi
            <-> [: | [PL $Phi and not last]; [PL star $Phi]] or last""")
  lazy val prg_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("star", pv_prg_star)
  lazy val prg_star: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_star0)
  def prg_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_star0)(state)

  /**
   * The chop star unfolded into its two disjuncts.
   */
  private lazy val pv_prg_star_dnf_new: PatExpr = Parse.parse_patexpr("""star $Phi
            <-> [: | [PL $Phi and not last]; [PL star $Phi]] or last""")
  lazy val prg_star_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("star dnf", pv_prg_star_dnf_new)
  lazy val prg_star_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_star_dnf_new0)
  def prg_star_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_star_dnf_new0)(state)

  /**
   * The empty trace satisfies the star.
   */
  private lazy val pv_prg_last_star: PatExpr = Parse.parse_patexpr("""last -> (star $Phi <-> true)""")
  lazy val prg_last_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last star", pv_prg_last_star)
  lazy val prg_last_star: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_last_star0)
  def prg_last_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_last_star0)(state)

  /**
   * A trace that is not empty satisfies the star by a first nonempty part.
   */
  private lazy val pv_prg_nlast_star: PatExpr = Parse.parse_patexpr("""not last -> (star $Phi <-> [: | [PL $Phi and not last]; [PL star $Phi]])""")
  lazy val prg_nlast_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("not last star", pv_prg_nlast_star)
  lazy val prg_nlast_star: Tlrule[Tlseq, Tlseq] = primrule_to_rule(prg_nlast_star0)
  def prg_nlast_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(prg_nlast_star0)(state)

}
