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
import kiv.tl.Step.step_calc_all_fun
import kiv.tl.Param._
import kiv.tl.PropSimp._
import kiv.tl.RGbasic._
import kiv.tl.StrategyFct._
import kiv.tl.ExcITL._
import kiv.util.Hashval
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * The normal forms with exceptions (used when GlobalOptions.tlwithdefinedness holds): the
 * dispatch tables of programs, concurrency and ITL, and the rules and normal form functions of
 * while*, pstar, star, calls, compositions and try (a normal end is last and not lastexc()).
 */
object ExcCalcDnfCnf {

  /**
   * while* tests without a step: it ends at once when the test is false.
   */
  private lazy val pv_excprg_itlwhl: PatExpr = Parse.parse_patexpr("""[: $vl2 | while* $eps do $alpha]
            <-> ($eps and [: $vl2 | $alpha; while* $eps do $alpha]) or (not $eps and (last and not lastexc()))""")
  lazy val excprg_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("itlwhile", pv_excprg_itlwhl)
  lazy val excprg_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_itlwhl0)
  def excprg_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_itlwhl0)(state)

  /**
   * pstar runs the body zero or more times.
   */
  private lazy val pv_excprg_pstar: PatExpr = Parse.parse_patexpr("""[: $vl2 | pstar $alpha]
            <-> [: $vl2 | $alpha; pstar $alpha] or (last and not lastexc())""")
  lazy val excprg_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("pstar", pv_excprg_pstar)
  lazy val excprg_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_pstar0)
  def excprg_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_pstar0)(state)

  /**
   * The chop star with exceptions: the empty trace ends without an exception.
   */
  private lazy val pv_excprg_star: PatExpr = Parse.parse_patexpr("""star $Phi
            <-> [: | [PL $Phi and not last]; [PL star $Phi]] or (last and not lastexc())""")
  lazy val excprg_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exc star", pv_excprg_star)
  lazy val excprg_star: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_star0)
  def excprg_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_star0)(state)

  // ------------------------------------------------------------------------------------------
  // the dispatch tables of the normal forms with exceptions (used by CalcDnfCnf when
  // GlobalOptions.tlwithdefinedness holds); lazy, as CalcDnfCnf reads them while it is initialised

  private def dnf(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    rfun_seqpost2(f, CalcDnfCnf.tl_calc_dnf_fun _)
  private def cnf(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    rfun_seqpost2(f, CalcDnfCnf.tl_calc_cnf_fun _)

  /** The programs as formulas and the rely-guarantee formulas with exceptions, into disjunctive normal form. */
  lazy val excprg_calc_dnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_vl_parasg, ExcSeqprogs.excprg_assign_dnf_new_fun _),
         (Hashval.hashval_vl_abort, ExcSeqprogs.excprg_abort_dnf_new_fun _),
         (Hashval.hashval_vl_skip, ExcSeqprogs.excprg_skip_dnf_new_fun _),
         (Hashval.hashval_vl_pblocked, ExcSeqprogs.excprg_pblocked_dnf_new_fun _),
         (Hashval.hashval_vl_if, dnf(ExcSeqprogs.excprg_if_fun _)),
         (Hashval.hashval_vl_itlif, dnf(ExcSeqprogs.excprg_itlif_fun _)),
         (Hashval.hashval_vl_while, dnf(ExcSeqprogs.excprg_whl_fun _)),
         (Hashval.hashval_vl_itlwhile, dnf(excprg_itlwhl_fun _)),
         (Hashval.hashval_vl_call, excprg_call_calc_dnf_fun _),
         (Hashval.hashval_vl_por, dnf(Seqprogs.excprg_por_fun _)),
         (Hashval.hashval_vl_itlpor, dnf(Seqprogs.excprg_itlpor_fun _)),
         (Hashval.hashval_vl_choose, dnf(Seqprogs.excprg_chs_fun _)),
         (Hashval.hashval_vl_itlchoose, dnf(Seqprogs.excprg_itlchs_fun _)),
         (Hashval.hashval_vl_fullchoose, dnf(Seqprogs.excprg_fullchs_fun _)),
         (Hashval.hashval_vl_fullitlchoose, dnf(Seqprogs.excprg_fullitlchs_fun _)),
         (Hashval.hashval_vl_let, dnf(Seqprogs.excprg_let_fun _)),
         (Hashval.hashval_vl_itllet, dnf(Seqprogs.excprg_itllet_dnf_fun _)),
         (Hashval.hashval_vl_atomic, dnf(ExcSeqprogs.excprg_atomic_fun _)),
         (Hashval.hashval_vl_throw, TryThrow.excprg_throw_fun _),
         (Hashval.hashval_star, dnf(excprg_star_fun _)),
         (Hashval.hashval_vl_pstar, dnf(excprg_pstar_fun _)),
         (Hashval.hashval_rgb_parasg, dnf(RGasg.excrg_box_assign_fun _)),
         (Hashval.hashval_rgd_parasg, dnf(RGasg.excrg_dia_assign_fun _)),
         (Hashval.hashval_rgb_abort, dnf(RGskipabort.excrg_box_abort_fun _)),
         (Hashval.hashval_rgd_abort, dnf(RGskipabort.excrg_dia_abort_fun _)),
         (Hashval.hashval_rgb_skip, dnf(RGskipabort.excrg_box_skip_fun _)),
         (Hashval.hashval_rgd_skip, dnf(RGskipabort.excrg_dia_skip_fun _)),
         (Hashval.hashval_rgb_pblocked, dnf(RGskipabort.excrg_box_pblocked_fun _)),
         (Hashval.hashval_rgd_pblocked, dnf(RGskipabort.excrg_dia_pblocked_fun _)),
         (Hashval.hashval_rgb_if, dnf(RGif.excrg_box_if_fun _)),
         (Hashval.hashval_rgd_if, dnf(RGif.excrg_dia_if_fun _)),
         (Hashval.hashval_rgb_itlif, dnf(RGif.excrg_box_itlif_fun _)),
         (Hashval.hashval_rgd_itlif, dnf(RGif.excrg_dia_itlif_fun _)),
         (Hashval.hashval_rgb_while, dnf(RGwhilepstar.excrg_box_whl_fun _)),
         (Hashval.hashval_rgd_while, dnf(RGwhilepstar.excrg_dia_whl_fun _)),
         (Hashval.hashval_rgb_itlwhile, dnf(RGwhilepstar.excrg_box_itlwhl_fun _)),
         (Hashval.hashval_rgd_itlwhile, dnf(RGwhilepstar.excrg_dia_itlwhl_fun _)),
         (Hashval.hashval_rgb_pstar, dnf(RGwhilepstar.excrg_box_pstar_fun _)),
         (Hashval.hashval_rgd_pstar, dnf(RGwhilepstar.excrg_dia_pstar_fun _)),
         (Hashval.hashval_rgb_call, dnf(ExcSeqprogs.excprg_call_fun(true) _)),
         (Hashval.hashval_rgd_call, dnf(ExcSeqprogs.excprg_call_fun(true) _)),
         (Hashval.hashval_rgb_por, dnf(RGchoose.excrg_box_por_fun _)),
         (Hashval.hashval_rgd_por, dnf(RGchoose.excrg_dia_por_fun _)),
         (Hashval.hashval_rgb_itlpor, dnf(RGchoose.excrg_box_itlpor_fun _)),
         (Hashval.hashval_rgd_itlpor, dnf(RGchoose.excrg_dia_itlpor_fun _)),
         (Hashval.hashval_rgb_choose, dnf(RGchoose.excrg_box_chs_fun _)),
         (Hashval.hashval_rgd_choose, dnf(RGchoose.excrg_dia_chs_fun _)),
         (Hashval.hashval_rgb_itlchoose, dnf(RGchoose.excrg_box_itlchs_fun _)),
         (Hashval.hashval_rgd_itlchoose, dnf(RGchoose.excrg_dia_itlchs_fun _)),
         (Hashval.hashval_rgb_fullchoose, dnf(RGchoose.excrg_box_fullchs_fun _)),
         (Hashval.hashval_rgd_fullchoose, dnf(RGchoose.excrg_dia_fullchs_fun _)),
         (Hashval.hashval_rgb_fullitlchoose, dnf(RGchoose.excrg_box_fullitlchs_fun _)),
         (Hashval.hashval_rgd_fullitlchoose, dnf(RGchoose.excrg_dia_fullitlchs_fun _)),
         (Hashval.hashval_rgb_let, dnf(RGlet.excrg_box_let_fun _)),
         (Hashval.hashval_rgd_let, dnf(RGlet.excrg_dia_let_fun _)),
         (Hashval.hashval_rgb_itllet, dnf(RGlet.excrg_box_itllet_fun _)),
         (Hashval.hashval_rgd_itllet, dnf(RGlet.excrg_dia_itllet_fun _)),
         (Hashval.hashval_rgb_atomic, dnf(RGatomic.excprg_rgbox_atomic_fun _)),
         (Hashval.hashval_rgd_atomic, dnf(RGatomic.excprg_rgdia_atomic_fun _)),
         (Hashval.hashval_rgb_throw, dnf(RGtrythrow.excrg_box_throw_fun _)),
         (Hashval.hashval_rgd_throw, dnf(RGtrythrow.excrg_dia_throw_fun _)))

  /** The programs as formulas with exceptions, into conjunctive normal form. */
  lazy val excprg_calc_cnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_vl_abort, ExcSeqprogs.excprg_abort_dnf_new_fun _),
         (Hashval.hashval_vl_if, cnf(ExcSeqprogs.excprg_if_fun _)),
         (Hashval.hashval_vl_itlif, cnf(ExcSeqprogs.excprg_itlif_fun _)),
         (Hashval.hashval_vl_call, cnf(ExcSeqprogs.excprg_call_fun(true) _)),
         (Hashval.hashval_vl_itlpor, cnf(Seqprogs.excprg_itlpor_fun _)),
         (Hashval.hashval_vl_itlchoose, cnf(Seqprogs.excprg_itlchs_fun _)),
         (Hashval.hashval_vl_fullitlchoose, cnf(Seqprogs.excprg_fullitlchs_fun _)),
         (Hashval.hashval_vl_itllet, cnf(Seqprogs.excprg_itllet_dnf_fun _)),
         (Hashval.hashval_vl_atomic, cnf(ExcSeqprogs.excprg_atomic_fun _)),
         (Hashval.hashval_rgb_atomic, cnf(RGatomic.excprg_rgbox_atomic_fun _)),
         (Hashval.hashval_rgd_atomic, cnf(RGatomic.excprg_rgdia_atomic_fun _)))

  /**
   * The concurrency constructs with exceptions: the interleavings have the same rules as without
   * exceptions; await of rely-guarantee formulas uses its exception rules.
   */
  lazy val excpar_calc_dnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_rgb_await, dnf(RGatomic.excrg_box_awt_fun _)),
         (Hashval.hashval_rgd_await, dnf(RGatomic.excrg_dia_awt_fun _))) :::
    CalcDnfCnf.par_calc_dnf_funs.filterNot(hf => hf._1 == Hashval.hashval_rgb_await || hf._1 == Hashval.hashval_rgd_await) :::
    CalcDnfCnf.nfpar_calc_dnf_funs

  lazy val excpar_calc_cnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = CalcDnfCnf.par_calc_cnf_funs

  /**
   * A composition [: vl | alpha; beta] with exceptions into disjunctive normal form: the first part
   * is put into normal form below the lemma of ITL, then its step decides: an end with an exception
   * skips beta, an end without one starts beta, other steps continue the composition (the rules of
   * ITL for compositions).
   */
  def excitl_comp_calc_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val last_step_calc_dnf = rfun_seqpost2(ITL.itl_comp_last_h_fun _, CalcDnfCnf.tl_calc_dnf_fun _)
    val stp_calc_dnf = rfun_seqpost2(ITL.itl_comp_wstep_h_fun _, PropBasic.prop_dis_lem_1_fun(CalcDnfCnf.tl_calc_dnf_fun _))
    val cases = rfun_or_testexpr((x: Expr) => x.varprogexprp && x.prog.compp,
                                 List(excitl_comp_step_op_lastexc_h_fun _, excitl_comp_step_any_lastexc_h_fun _,
                                      excitl_comp_step_no_lastexc_h_fun _,
                                      rfun_seqpost2(excitl_comp_lastexc_h_fun _, CalcDnfCnf.tl_calc_dnf_fun _),
                                      rfun_seqpost2(excitl_comp_last_no_lastexc_h_fun _, CalcDnfCnf.tl_calc_dnf_fun _),
                                      last_step_calc_dnf, ITL.itl_comp_step_last_h_fun _, ITL.itl_comp_step_h_fun _, stp_calc_dnf))
    step_calc_ex_fun(ITL.itl_comp_lem_fun(CalcDnfCnf.tl_calc_dnf_fun _), ITL.itl_comp_false_fun _, ITL.itl_comp_dis_fun _,
                     ITL.itl_comp_ex_fun _, cases)(x0)
  }

  /**
   * A try [: vl | try { alpha } catch { ehl }] with exceptions into disjunctive normal form: the
   * body is put into normal form below the lemma, then its step decides (an exception op in the
   * next state starts its handler).
   */
  def excitl_try_calc_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val cases = rfun_or_testexpr((x: Expr) => x.varprogexprp,
                                 List(excitl_try_step_no_lastexc_h_fun _, rfun_seqpost2(excitl_try_step_op_lastexc_h_fun _, CalcDnfCnf.tl_calc_dnf_fun _),
                                      rfun_seqpost2(excitl_try_last_no_lastexc_h_fun _, CalcDnfCnf.tl_calc_dnf_fun _),
                                      excitl_try_step_h_fun _))
    step_calc_ex_fun(excitl_try_lem_fun(CalcDnfCnf.tl_calc_dnf_fun _), excitl_try_false_fun _, excitl_try_dis_fun _,
                     excitl_try_ex_fun _, cases)(x0)
  }

  /** The exception rules of ITL: compositions, rely-guarantee compositions, try and star. */
  lazy val excitl_calc_dnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_vl_comp, excitl_comp_calc_dnf_fun _),
         (Hashval.hashval_rgb_comp, excrg_comp_calc_dnf_fun(true) _),
         (Hashval.hashval_rgd_comp, excrg_comp_calc_dnf_fun(false) _),
         (Hashval.hashval_vl_try, excitl_try_calc_dnf_fun _),
         (Hashval.hashval_star, rfun_seqpost2(excprg_star_fun _, CalcDnfCnf.tl_calc_dnf_fun _))) :::
    CalcDnfCnf.itl_calc_dnf_funs.filterNot(hf => List(Hashval.hashval_vl_comp, Hashval.hashval_rgb_comp, Hashval.hashval_rgd_comp,
                                                      Hashval.hashval_star).contains(hf._1))

  lazy val excitl_calc_cnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = CalcDnfCnf.itl_calc_cnf_funs

  /** A rely-guarantee composition with exceptions (box for boxp, diamond otherwise) into disjunctive normal form. */
  def excrg_comp_calc_dnf_fun(boxp: Boolean)(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val calc = CalcDnfCnf.tl_calc_dnf_fun _
    if (boxp)
      step_calc_all_fun(RGbasic.excrg_box_comp_lem_fun(calc), ExcRgboxdia.excrg_box_comp_false_fun _,
        ExcRgboxdia.excrg_box_comp_dis_fun _, ExcRgboxdia.excrg_box_comp_ex_fun _,
        rfun_or_testexpr((x: Expr) => x.RGFmap && x.rgboxp && x.prog.compp,
          List(rfun_seqpost2(RGcomp.excrg_box_lastdnf_comp_h1_fun _, calc), rfun_seqpost2(RGcomp.excrg_box_comp_step_op_lastexc_h1_fun _, calc),
               rfun_seqpost2(RGcomp.excrg_box_comp_step_any_lastexc_h1_fun _, calc), rfun_seqpost2(RGcomp.excrg_box_comp_step_no_lastexc_h1_fun _, calc),
               rfun_seqpost2(RGcomp.excrg_box_comp_step_last_h1_fun _, calc), RGcomp.excrg_box_comp_stepprog_h1_fun _,
               RGcomp.excrg_box_comp_step_h1_fun _, rfun_seqpost2(RGcomp.excrg_box_comp_wstep_h_fun _, calc))))(x0)
    else
      step_calc_all_fun(RGbasic.excrg_dia_comp_lem_fun(calc), ExcRgboxdia.excrg_dia_comp_false_fun _,
        ExcRgboxdia.excrg_dia_comp_dis_fun _, ExcRgboxdia.excrg_dia_comp_ex_fun _,
        rfun_or_testexpr((x: Expr) => x.RGFmap && !x.rgboxp && x.prog.compp,
          List(rfun_seqpost2(RGcomp.excrg_dia_lastdnf_comp_h1_fun _, calc), rfun_seqpost2(RGcomp.excrg_dia_comp_step_op_lastexc_h1_fun _, calc),
               rfun_seqpost2(RGcomp.excrg_dia_comp_step_any_lastexc_h1_fun _, calc), rfun_seqpost2(RGcomp.excrg_dia_comp_step_no_lastexc_h1_fun _, calc),
               rfun_seqpost2(RGcomp.excrg_dia_comp_step_last_h1_fun _, calc), RGcomp.excrg_dia_comp_stepprog_h1_fun _,
               RGcomp.excrg_dia_comp_step_h1_fun _, rfun_seqpost2(RGcomp.excrg_dia_comp_wstep_h_fun _, calc))))(x0)
  }

  /** A call with exceptions, unfolded and then put into the normal form. */
  def excprg_call_calc_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_seqpost2(ExcSeqprogs.excprg_call_fun(true) _, CalcDnfCnf.tl_calc_dnf_fun _)(x0)
}
