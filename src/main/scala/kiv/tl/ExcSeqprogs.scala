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
  private lazy val pv_excprg_skip_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | skip]
            <-> tl-dnf($tau0, not blocked, \X (last and not lastexc()))""")
  lazy val excprg_skip_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("skip dnf", pv_excprg_skip_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_skip_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_skip_dnf_new0)
  def excprg_skip_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_skip_dnf_new0)(state)

  /**
   * abort has no run.
   */
  private lazy val pv_excprg_abort_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | abort]
            <-> false""")
  lazy val excprg_abort_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("abort dnf", pv_excprg_abort_dnf_new)
  lazy val excprg_abort_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_abort_dnf_new0)
  def excprg_abort_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_abort_dnf_new0)(state)

  /**
   * pblocked is one blocked step that keeps the frame.
   */
  private lazy val pv_excprg_pblocked_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | pblocked]
            <-> tl-dnf($tau0, blocked, \X (last and not lastexc()))""")
  lazy val excprg_pblocked_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("pblocked dnf", pv_excprg_pblocked_dnf_new,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_pblocked_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_pblocked_dnf_new0)
  def excprg_pblocked_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_pblocked_dnf_new0)(state)

  /**
   * An assignment is one unblocked step (tau0: the assigned values, the rest of the frame kept).
   */
  private lazy val pv_excprg_assign_dnf_new: PatExpr = Parse.parse_patexpr("""[: $vl2 | $asg]
            <-> tl-dnf($tau0, not blocked, \X (last and not lastexc()))""")
  lazy val excprg_assign_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("assign dnf", pv_excprg_assign_dnf_new,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val excprg_assign_dnf_new: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_assign_dnf_new0)
  def excprg_assign_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_assign_dnf_new0)(state)

  /**
   * The test of if is an unblocked step that keeps the frame; the branch of its value runs from the next state.
   */
  private lazy val pv_excprg_if: PatExpr = Parse.parse_patexpr("""[: $vl2 | if $eps then $alpha else $beta]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $beta]))""")
  lazy val excprg_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("if", pv_excprg_if,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_if0)
  def excprg_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_if0)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_excprg_itlif: PatExpr = Parse.parse_patexpr("""[: $vl2 | if* $eps then $alpha else $beta]
            <-> ($eps and [: $vl2 | $alpha]) or (not $eps and [: $vl2 | $beta])""")
  lazy val excprg_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlif", pv_excprg_itlif)
  lazy val excprg_itlif: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_itlif0)
  def excprg_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_itlif0)(state)

  /**
   * The test of while is an unblocked step that keeps the frame; the body and the loop follow when it holds.
   */
  private lazy val pv_excprg_whl: PatExpr = Parse.parse_patexpr("""[: $vl2 | while $eps do $alpha]
            <-> ($eps and tl-dnf($tau0, not blocked, \X [: $vl2 | $alpha; while $eps do $alpha]))
                or (not $eps and tl-dnf($tau0, not blocked, \X (last and not lastexc())))""")
  lazy val excprg_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("while", pv_excprg_whl,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_whl0)
  def excprg_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_whl0)(state)

  /**
   * Not in the last state, while* runs its body.
   */
  private lazy val pv_excprg_nlast_itlwhl: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | while* $eps do $alpha] <-> $eps and [: $vl2 | $alpha; while* $eps do $alpha])""")
  lazy val excprg_nlast_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("nlast itlwhile", pv_excprg_nlast_itlwhl)
  lazy val excprg_nlast_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_nlast_itlwhl0)
  def excprg_nlast_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_nlast_itlwhl0)(state)

  /**
   * In the last state while* ends at once, so its test is false.
   */
  private lazy val pv_excprg_last_itlwhl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while* $eps do $alpha] <-> not $eps and not lastexc())""")
  lazy val excprg_last_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last itlwhile", pv_excprg_last_itlwhl)
  lazy val excprg_last_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_last_itlwhl0)
  def excprg_last_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_last_itlwhl0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_excprg_last_whl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | while $eps do $alpha] <-> false)""")
  lazy val excprg_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last while", pv_excprg_last_whl)
  lazy val excprg_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_last_whl0)
  def excprg_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_last_whl0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_excprg_last_por: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $alpha or $beta] <-> false)""")
  lazy val excprg_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last or", pv_excprg_last_por)
  lazy val excprg_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_last_por0)
  def excprg_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_last_por0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_excprg_last_let: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | let $vdl in $alpha] <-> false)""")
  lazy val excprg_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last let", pv_excprg_last_let)
  lazy val excprg_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_last_let0)
  def excprg_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_last_let0)(state)

  /**
   * In the last state no step is possible.
   */
  private lazy val pv_excprg_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | choose $vl with $eps in $alpha ifnone $beta] <-> false)""")
  lazy val excprg_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last fullchoose", pv_excprg_last_fullchs)
  lazy val excprg_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_last_fullchs0)
  def excprg_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_last_fullchs0)(state)

  /**
   * The exception rules of this object give the same shape as the rules without exceptions
   * (normal ends marked by not lastexc()), so entering the case of the normal end is applying f.
   */
  def excprg_enter_exception_dis_fun(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = f

  // ------------------------------------------------------------------------------------------
  // await and atomic blocks

  /**
   * In the last state await ends at once, without an exception: its condition holds.
   */
  private lazy val pv_excprg_awt_lst: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | await $eps] <-> $eps and not lastexc())""")
  lazy val excprg_awt_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("exc await last", pv_excprg_awt_lst)
  lazy val excprg_awt_lst: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_awt_lst0)
  def excprg_awt_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_awt_lst0)(state)

  /**
   * Not in the last state await cannot end at once: its condition is false and a blocked step follows.
   */
  private lazy val pv_excprg_awt_nlst: PatExpr = Parse.parse_patexpr("""not last -> ([: $vl2 | await $eps] <-> not $eps and tl-dnf($tau0, blocked, \X [: $vl2 | await $eps]))""")
  lazy val excprg_awt_nlst0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem_pre("exc await not last", pv_excprg_awt_nlst, sparam_eqlist(vl2mv, tau0mv), prop_simplifier_ext_fun _)
  lazy val excprg_awt_nlst: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_awt_nlst0)
  def excprg_awt_nlst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_awt_nlst0)(state)

  /** An atomic block as formula, with exceptions: see RGbasic.vl_atomic_fun. */
  def excprg_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = vl_atomic_fun(true)(state)

  /** A call with exceptions: unfolded to the body of the procedure (see RGbasic.call_unfold_fun). */
  def excprg_call_fun(stepp: Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] = call_unfold_fun(stepp)(state)
  /** As excprg_call_fun, with the declaration of the procedure given (None: the one of the unit). */
  def excprg_call_fun(stepp: Boolean, optpd: Option[kiv.prog.Procdecl])(state: Tlstate[Tlseq]): Tlstate[Tlseq] = call_unfold_decl_fun(stepp, optpd)(state)


  // ------------------------------------------------------------------------------------------
  // forall

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excprg_forall_fair: PatExpr = Parse.parse_patexpr("""[: $vl2 | forall|| $vl with $eps do $alpha]
            <->    (not (ex $vl. $eps) and last and not lastexc())
                or (ex $vl0. $eps0 and [: $vl2 | $alpha0 || forall|| $vl with $eps1 do $alpha])""")
  lazy val excprg_forall_fair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc forall fair", pv_excprg_forall_fair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excprg_forall_fair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_forall_fair0)
  def excprg_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_forall_fair0)(state)

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excprg_forall_nfair: PatExpr = Parse.parse_patexpr("""[: $vl2 | forall||nf $vl with $eps do $alpha]
            <->    (not (ex $vl. $eps) and last and not lastexc())
                or (ex $vl0. $eps0 and [: $vl2 | $alpha0 ||nf forall||nf $vl with $eps1 do $alpha])""")
  lazy val excprg_forall_nfair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("exc forall nfair", pv_excprg_forall_nfair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excprg_forall_nfair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_forall_nfair0)
  def excprg_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_forall_nfair0)(state)

}
