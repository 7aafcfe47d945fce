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
 * Rules of the sequential programs as formulas [: vl | prog] with exceptions: a normal end is
 * last and not lastexc().
 */
object ExcSeqprogs {

  /**
   * skip is one unblocked step that keeps the frame.
   */
  private val pv_excprg_skip_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | skip]
            <-> tl-dnf($tau0, not blocked, \X (last and not lastexc()))""")
  val excprg_skip_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("skip dnf", pv_excprg_skip_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  val excprg_skip_dnf_new: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_skip_dnf_new0.primr_hash, excprg_skip_dnf_new0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_skip_dnf_new0.primr_testfunc(state)
                  List((excprg_skip_dnf_new0.primr_name, () => excprg_skip_dnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_skip_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_skip_dnf_new0.primr_testfunc(state)
      excprg_skip_dnf_new0.primr_appfunc(state, rulearg)}

  /**
   * abort has no run.
   */
  private val pv_excprg_abort_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | abort]
            <-> false""")
  val excprg_abort_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("abort dnf", pv_excprg_abort_dnf_new)
  val excprg_abort_dnf_new: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_abort_dnf_new0.primr_hash, excprg_abort_dnf_new0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_abort_dnf_new0.primr_testfunc(state)
                  List((excprg_abort_dnf_new0.primr_name, () => excprg_abort_dnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_abort_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_abort_dnf_new0.primr_testfunc(state)
      excprg_abort_dnf_new0.primr_appfunc(state, rulearg)}

  /**
   * pblocked is one blocked step that keeps the frame.
   */
  private val pv_excprg_pblocked_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | pblocked]
            <-> tl-dnf($tau0, blocked, \X (last and not lastexc()))""")
  val excprg_pblocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("pblocked dnf", pv_excprg_pblocked_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  val excprg_pblocked_dnf_new: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_pblocked_dnf_new0.primr_hash, excprg_pblocked_dnf_new0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_pblocked_dnf_new0.primr_testfunc(state)
                  List((excprg_pblocked_dnf_new0.primr_name, () => excprg_pblocked_dnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_pblocked_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_pblocked_dnf_new0.primr_testfunc(state)
      excprg_pblocked_dnf_new0.primr_appfunc(state, rulearg)}

  /**
   * An assignment is one unblocked step (tau0: the assigned values, the rest of the frame kept).
   */
  private val pv_excprg_assign_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | $asg]
            <-> tl-dnf($tau0, not blocked, \X (last and not lastexc()))""")
  val excprg_assign_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("assign dnf", pv_excprg_assign_dnf_new,
                sparam_asg(vl2mv, asgmv, tau0mv))
  val excprg_assign_dnf_new: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_assign_dnf_new0.primr_hash, excprg_assign_dnf_new0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_assign_dnf_new0.primr_testfunc(state)
                  List((excprg_assign_dnf_new0.primr_name, () => excprg_assign_dnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_assign_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_assign_dnf_new0.primr_testfunc(state)
      excprg_assign_dnf_new0.primr_appfunc(state, rulearg)}

  /**
   * The test of if is an unblocked step that keeps the frame; the branch of its value runs from the next state.
   */
  private val pv_excprg_if: PatExpr = Parse.parse_patexpr("""[: $vl2 | if $eps then $alpha else $beta]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  val excprg_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if", pv_excprg_if,
                sparam_eqlist(vl2mv, tau0mv))
  val excprg_if: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_if0.primr_hash, excprg_if0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_if0.primr_testfunc(state)
                  List((excprg_if0.primr_name, () => excprg_if0.primr_appfunc(state, rulearg)))})
  def excprg_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_if0.primr_testfunc(state)
      excprg_if0.primr_appfunc(state, rulearg)}

  /**
   * if* tests without a step.
   */
  private val pv_excprg_itlif: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* $eps then $alpha else $beta]
            <-> ($eps and [: $vl2 | $alpha]) or (not $eps and [: $vl2 | $beta])""")
  val excprg_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif", pv_excprg_itlif)
  val excprg_itlif: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_itlif0.primr_hash, excprg_itlif0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_itlif0.primr_testfunc(state)
                  List((excprg_itlif0.primr_name, () => excprg_itlif0.primr_appfunc(state, rulearg)))})
  def excprg_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_itlif0.primr_testfunc(state)
      excprg_itlif0.primr_appfunc(state, rulearg)}

  /**
   * The test of while is an unblocked step that keeps the frame; the body and the loop follow when it holds.
   */
  private val pv_excprg_whl: PatExpr = Parse.parse_patexpr("""[: $vl2 | while $eps do $alpha]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha; while $eps do $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X (last and not lastexc())))""")
  val excprg_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("while", pv_excprg_whl,
                sparam_eqlist(vl2mv, tau0mv))
  val excprg_whl: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_whl0.primr_hash, excprg_whl0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_whl0.primr_testfunc(state)
                  List((excprg_whl0.primr_name, () => excprg_whl0.primr_appfunc(state, rulearg)))})
  def excprg_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_whl0.primr_testfunc(state)
      excprg_whl0.primr_appfunc(state, rulearg)}

  /**
   * Not in the last state, while* runs its body.
   */
  private val pv_excprg_nlast_itlwhl: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | while* $eps do $alpha] <-> $eps and [: $vl2 | $alpha; while* $eps do $alpha])""")
  val excprg_nlast_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("nlast itlwhile", pv_excprg_nlast_itlwhl)
  val excprg_nlast_itlwhl: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_nlast_itlwhl0.primr_hash, excprg_nlast_itlwhl0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_nlast_itlwhl0.primr_testfunc(state)
                  List((excprg_nlast_itlwhl0.primr_name, () => excprg_nlast_itlwhl0.primr_appfunc(state, rulearg)))})
  def excprg_nlast_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_nlast_itlwhl0.primr_testfunc(state)
      excprg_nlast_itlwhl0.primr_appfunc(state, rulearg)}

  /**
   * In the last state while* ends at once, so its test is false.
   */
  private val pv_excprg_last_itlwhl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while* $eps do $alpha] <-> not $eps)""")
  val excprg_last_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last itlwhile", pv_excprg_last_itlwhl)
  val excprg_last_itlwhl: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_last_itlwhl0.primr_hash, excprg_last_itlwhl0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_last_itlwhl0.primr_testfunc(state)
                  List((excprg_last_itlwhl0.primr_name, () => excprg_last_itlwhl0.primr_appfunc(state, rulearg)))})
  def excprg_last_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_last_itlwhl0.primr_testfunc(state)
      excprg_last_itlwhl0.primr_appfunc(state, rulearg)}

  /**
   * In the last state no step is possible.
   */
  private val pv_excprg_last_whl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while $eps do $alpha] <-> false)""")
  val excprg_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last while", pv_excprg_last_whl)
  val excprg_last_whl: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_last_whl0.primr_hash, excprg_last_whl0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_last_whl0.primr_testfunc(state)
                  List((excprg_last_whl0.primr_name, () => excprg_last_whl0.primr_appfunc(state, rulearg)))})
  def excprg_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_last_whl0.primr_testfunc(state)
      excprg_last_whl0.primr_appfunc(state, rulearg)}

  /**
   * In the last state no step is possible.
   */
  private val pv_excprg_last_por: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $alpha or $beta] <-> false)""")
  val excprg_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last or", pv_excprg_last_por)
  val excprg_last_por: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_last_por0.primr_hash, excprg_last_por0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_last_por0.primr_testfunc(state)
                  List((excprg_last_por0.primr_name, () => excprg_last_por0.primr_appfunc(state, rulearg)))})
  def excprg_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_last_por0.primr_testfunc(state)
      excprg_last_por0.primr_appfunc(state, rulearg)}

  /**
   * In the last state no step is possible.
   */
  private val pv_excprg_last_let: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | let $vdl in $alpha] <-> false)""")
  val excprg_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last let", pv_excprg_last_let)
  val excprg_last_let: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_last_let0.primr_hash, excprg_last_let0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_last_let0.primr_testfunc(state)
                  List((excprg_last_let0.primr_name, () => excprg_last_let0.primr_appfunc(state, rulearg)))})
  def excprg_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_last_let0.primr_testfunc(state)
      excprg_last_let0.primr_appfunc(state, rulearg)}

  /**
   * In the last state no step is possible.
   */
  private val pv_excprg_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | choose $vl with $eps in $alpha ifnone $beta] <-> false)""")
  val excprg_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last fullchoose", pv_excprg_last_fullchs)
  val excprg_last_fullchs: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excprg_last_fullchs0.primr_hash, excprg_last_fullchs0.primr_name,
               (state: Tlstate[Tlseq]) => {val rulearg = excprg_last_fullchs0.primr_testfunc(state)
                  List((excprg_last_fullchs0.primr_name, () => excprg_last_fullchs0.primr_appfunc(state, rulearg)))})
  def excprg_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excprg_last_fullchs0.primr_testfunc(state)
      excprg_last_fullchs0.primr_appfunc(state, rulearg)}

  /**
   * The exception rules of this object give the same shape as the rules without exceptions
   * (normal ends marked by not lastexc()), so entering the case of the normal end is applying f.
   */
  def excprg_enter_exception_dis_fun(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = f
}
