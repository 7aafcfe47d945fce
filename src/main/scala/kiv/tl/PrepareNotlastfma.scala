/*
 * Rewrites a temporal-logic sequent state, Tlstate[Tlseq], by dispatching on the Hashval key of
 * its formula to a handler for that operator. When nothing applies, it throws a Typeerror that
 * names the formula. prepare_notlast is the entry point: the flag tlwithdefinedness picks either
 * the plain table prepare_notlast_hashfun or the exception-aware prepare_notlast_exc_hashfun, and
 * each table is placed after prepare_atom_fun. A handler applies one rule imported from another
 * module, then passes parts of the result back to prepare_notlast through propositional lemma
 * wrappers. Tables, handlers and prepare_notlast are therefore mutually recursive, and a branch
 * ends where a handler uses a rule or calc-dnf function without calling back.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.printer.Prettyprint
import kiv.prog.{PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked}
import kiv.util.{GlobalOptions, Hashval, Typeerror}
import ITL._
import Seqprogs._
import TLLet._
import TLChoose._
import DL._
import PropBasic._
import GlobalOptions._
import CalcDnfCnf._
import HasSteps._
import LTL._
import StrategyFct._
import OperatorFct._
import ExcSeqprogs.excprg_enter_exception_dis_fun
import ExcSeqprogs.excprg_assign_dnf_new_fun
import ExcSeqprogs.excprg_skip_dnf_new_fun
import ExcSeqprogs.excprg_abort_dnf_new_fun
import ExcSeqprogs.excprg_pblocked_dnf_new_fun
import ExcSeqprogs.excprg_if_fun
import ExcSeqprogs.excprg_itlif_fun
import ExcSeqprogs.excprg_whl_fun
import ExcSeqprogs.excprg_nlast_itlwhl_fun
import ExcSeqprogs.excprg_atomic_fun
import ExcSeqprogs.excprg_awt_nlst_fun
import ExcSeqprogs.excprg_call_fun
import ExcCalcDnfCnf.{excitl_comp_calc_dnf_fun, excprg_call_calc_dnf_fun, excitl_try_calc_dnf_fun}
import Prop.{prop_ite_lem_1_fun, prop_ite_lem_2_fun, prop_ite_lem_3_fun}
import FolBasic.{fol_all_lem_fun, fol_ex_lem_fun}
import Parprogs.par_awt_nlst_fun
import Assert.{prg_annotated_fun, rg_box_annotated_fun, rg_dia_annotated_fun}
import TryThrow.excprg_throw_fun
import RGchoose._

/**
 * The object has no vars: it holds the two dispatch tables and the handler defs, and every handler
 * has the same Tlstate[Tlseq] => Tlstate[Tlseq] shape, so any handler can be dropped into a table,
 * a combinator or another handler's step list.
 */
object PrepareNotlastfma {

  /**
   * Dispatch table for the plain case, used when tlwithdefinedness is false; each pair links a
   * Hashval key to the handler hrfun_or is given for that key. Keys last, prime, dprime, snx, wnx
   * and none map to rfun_skip, so this object does not rewrite those formulas. The keys pall and
   * pex go straight to the ctl calc-dnf functions. Plain program keys such as vl_parasg, vl_comp,
   * vl_call, vl_skip, vl_abort, vl_pblocked and the interleaving keys use calc-dnf or rule
   * functions from other modules directly. A new operator usually needs an entry here and one in
   * the exception table.
   */
  val prepare_notlast_hashfun : Tlstate[Tlseq] => Tlstate[Tlseq] = hrfun_or(List((Hashval.hashval_not, prepare_notlast_not),
    (Hashval.hashval_con, prepare_notlast_con),
    (Hashval.hashval_dis, prepare_notlast_dis),
    (Hashval.hashval_imp, prepare_notlast_imp),
    (Hashval.hashval_ite, prepare_notlast_ite),
    (Hashval.hashval_equiv, prepare_notlast_equiv),
    (Hashval.hashval_all, prepare_notlast_all),
    (Hashval.hashval_ex, prepare_notlast_ex),
    (Hashval.hashval_dia, prepare_notlast_dia),
    (Hashval.hashval_box, prepare_notlast_box),
    (Hashval.hashval_sdia, prepare_notlast_sdia),
    (Hashval.hashval_last, rfun_skip[Tlseq]),
    (Hashval.hashval_prime, rfun_skip[Tlseq]),
    (Hashval.hashval_dprime, rfun_skip[Tlseq]),
    (Hashval.hashval_alw, prepare_notlast_alw),
    (Hashval.hashval_ev, prepare_notlast_ev),
    (Hashval.hashval_until, prepare_notlast_until),
    (Hashval.hashval_unless, prepare_notlast_unless),
    (Hashval.hashval_sustains, prepare_notlast_sustains),
    (Hashval.hashval_snx, rfun_skip[Tlseq]),
    (Hashval.hashval_wnx, rfun_skip[Tlseq]),
    (Hashval.hashval_pall, ctl_pall_calc_dnf_fun),
    (Hashval.hashval_pex, ctl_pex_calc_dnf_fun),
    (Hashval.hashval_tlprefix, prepare_notlast_tlprefix),
    (Hashval.hashval_star, prepare_notlast_star),
    (Hashval.hashval_vl_parasg, prg_assign_dnf_new_fun),
    (Hashval.hashval_rgb_parasg, prepare_notlast_rgbox_assign),
    (Hashval.hashval_rgd_parasg, prepare_notlast_rgdia_assign),
    (Hashval.hashval_vl_comp, itl_comp_calc_dnf_fun),
    (Hashval.hashval_rgb_comp, prepare_notlast_rgbox_comp),
    (Hashval.hashval_rgd_comp, prepare_notlast_rgdia_comp),
    (Hashval.hashval_vl_call, prg_call_calc_dnf_fun),
    (Hashval.hashval_rgb_call, prepare_notlast_rgbox_call),
    (Hashval.hashval_rgd_call, prepare_notlast_rgdia_call),
    (Hashval.hashval_vl_if, prepare_notlast_if),
    (Hashval.hashval_rgb_if, prepare_notlast_rgbox_if),
    (Hashval.hashval_rgd_if, prepare_notlast_rgdia_if),
    (Hashval.hashval_vl_itlif, prepare_notlast_itlif),
    (Hashval.hashval_rgb_itlif, prepare_notlast_rgbox_itlif),
    (Hashval.hashval_rgd_itlif, prepare_notlast_rgdia_itlif),
    (Hashval.hashval_vl_let, prepare_notlast_let),
    (Hashval.hashval_rgb_let, prepare_notlast_rgbox_let),
    (Hashval.hashval_rgd_let, prepare_notlast_rgdia_let),
    (Hashval.hashval_vl_itllet, prepare_notlast_itllet),
    (Hashval.hashval_rgb_itllet, prepare_notlast_rgbox_itllet),
    (Hashval.hashval_rgd_itllet, prepare_notlast_rgdia_itllet),
    (Hashval.hashval_vl_skip, prg_skip_dnf_new_fun),
    (Hashval.hashval_rgb_skip, prepare_notlast_rgbox_skip),
    (Hashval.hashval_rgd_skip, prepare_notlast_rgdia_skip),
    (Hashval.hashval_vl_abort, prg_abort_dnf_new_fun),
    (Hashval.hashval_rgb_abort, prepare_notlast_rgbox_abort),
    (Hashval.hashval_rgd_abort, prepare_notlast_rgdia_abort),
    (Hashval.hashval_vl_while, prepare_notlast_while),
    (Hashval.hashval_rgb_while, prepare_notlast_rgbox_while),
    (Hashval.hashval_rgd_while, prepare_notlast_rgdia_while),
    (Hashval.hashval_rgd_itlwhile, prepare_notlast_rgdia_itlwhile),
    (Hashval.hashval_vl_itlwhile, prepare_notlast_itlwhile),
    (Hashval.hashval_rgb_itlwhile, prepare_notlast_rgbox_itlwhile),
    (Hashval.hashval_vl_por, prepare_notlast_por),
    (Hashval.hashval_rgb_por, prepare_notlast_rgbox_por),
    (Hashval.hashval_rgd_por, prepare_notlast_rgdia_por),
    (Hashval.hashval_vl_itlpor, prepare_notlast_itlpor),
    (Hashval.hashval_rgb_itlpor, prepare_notlast_rgbox_itlpor),
    (Hashval.hashval_rgd_itlpor, prepare_notlast_rgdia_itlpor),
    (Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun, prepare_notlast)),
    (Hashval.hashval_rgb_exprprog, prepare_notlast_rgbox_progexpr),
    (Hashval.hashval_rgd_exprprog, prepare_notlast_rgdia_progexpr),
    (Hashval.hashval_vl_choose, prepare_notlast_choose),
    (Hashval.hashval_rgb_choose, prepare_notlast_rgbox_choose),
    (Hashval.hashval_rgd_choose, prepare_notlast_rgdia_choose),
    (Hashval.hashval_vl_fullchoose, prepare_notlast_fullchoose),
    (Hashval.hashval_rgb_fullchoose, prepare_notlast_rgbox_fullchoose),
    (Hashval.hashval_rgd_fullchoose, prepare_notlast_rgdia_fullchoose),
    (Hashval.hashval_vl_itlchoose, prepare_notlast_itlchoose),
    (Hashval.hashval_rgb_itlchoose, prepare_notlast_rgbox_itlchoose),
    (Hashval.hashval_rgd_itlchoose, prepare_notlast_rgdia_itlchoose),
    (Hashval.hashval_vl_fullitlchoose, prepare_notlast_fullitlchoose),
    (Hashval.hashval_rgb_fullitlchoose, prepare_notlast_rgbox_fullitlchoose),
    (Hashval.hashval_rgd_fullitlchoose, prepare_notlast_rgdia_fullitlchoose),
    (Hashval.hashval_vl_atomic, prepare_notlast_atomic),
    (Hashval.hashval_rgb_atomic, prepare_notlast_rgbox_atomic),
    (Hashval.hashval_rgd_atomic, prepare_notlast_rgdia_atomic),
    (Hashval.hashval_vl_pstar, prepare_notlast_pstar),
    (Hashval.hashval_rgb_pstar, prepare_notlast_rgbox_pstar),
    (Hashval.hashval_rgd_pstar, prepare_notlast_rgdia_pstar),
    (Hashval.hashval_vl_pblocked, prg_pblocked_dnf_new_fun),
    (Hashval.hashval_rgb_pblocked, prepare_notlast_rgbox_pblocked),
    (Hashval.hashval_rgd_pblocked, prepare_notlast_rgdia_pblocked),
    (Hashval.hashval_vl_ipar, par_ilv_calc_dnf_fun),
    (Hashval.hashval_rgb_ipar, prepare_notlast_rgbox_ipar),
    (Hashval.hashval_rgd_ipar, prepare_notlast_rgdia_ipar),
    (Hashval.hashval_vl_iparl, par_ilvl_calc_dnf_fun),
    (Hashval.hashval_rgb_iparl, prepare_notlast_rgbox_iparl),
    (Hashval.hashval_rgd_iparl, prepare_notlast_rgdia_iparl),
    (Hashval.hashval_vl_iparr, par_ilvr_calc_dnf_fun),
    (Hashval.hashval_rgb_iparr, prepare_notlast_rgbox_iparr),
    (Hashval.hashval_rgd_iparr, prepare_notlast_rgdia_iparr),
    (Hashval.hashval_vl_iparlb, par_ilvlb_calc_dnf_fun),
    (Hashval.hashval_rgb_iparlb, prepare_notlast_rgbox_iparlb),
    (Hashval.hashval_rgd_iparlb, prepare_notlast_rgdia_iparlb),
    (Hashval.hashval_vl_iparrb, par_ilvrb_calc_dnf_fun),
    (Hashval.hashval_rgb_iparrb, prepare_notlast_rgbox_iparrb),
    (Hashval.hashval_rgd_iparrb, prepare_notlast_rgdia_iparrb),
    (Hashval.hashval_vl_nfipar, nfpar_nfilv_calc_dnf_fun),
    (Hashval.hashval_rgb_nfipar, prepare_notlast_rgbox_nfipar),
    (Hashval.hashval_rgd_nfipar, prepare_notlast_rgdia_nfipar),
    (Hashval.hashval_vl_nfiparl, nfpar_nfilvl_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparl, prepare_notlast_rgbox_nfiparl),
    (Hashval.hashval_rgd_nfiparl, prepare_notlast_rgdia_nfiparl),
    (Hashval.hashval_vl_nfiparr, nfpar_nfilvr_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparr, prepare_notlast_rgbox_nfiparr),
    (Hashval.hashval_rgd_nfiparr, prepare_notlast_rgdia_nfiparr),
    (Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparlb, prepare_notlast_rgbox_nfiparlb),
    (Hashval.hashval_rgd_nfiparlb, prepare_notlast_rgdia_nfiparlb),
    (Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparrb, prepare_notlast_rgbox_nfiparrb),
    (Hashval.hashval_rgd_nfiparrb, prepare_notlast_rgdia_nfiparrb),
    (Hashval.hashval_vl_await, prepare_notlast_await),
    (Hashval.hashval_rgb_await, prepare_notlast_rgbox_await),
    (Hashval.hashval_rgd_await, prepare_notlast_rgdia_await),
    (Hashval.hashval_none, rfun_skip[Tlseq])
  ))

    // Exception-aware table, chosen by prepare_notlast when tlwithdefinedness is true. It has
    // every key of the plain table, plus lastexc (skipped), throw, try, the fair and non-fair
    // forall keys, annotated and labeled; labeled shares the annotated handlers. Most program keys
    // switch to excprg_ rules or _exc handlers. The keys vl_exprprog, vl_pstar and all
    // interleaving keys (ipar, iparl, nfipar and their variants) keep the same handlers as the
    // plain table.
    val prepare_notlast_exc_hashfun : Tlstate[Tlseq] => Tlstate[Tlseq] = hrfun_or(List((Hashval.hashval_not, prepare_notlast_not),
    (Hashval.hashval_con, prepare_notlast_con),
    (Hashval.hashval_dis, prepare_notlast_dis),
    (Hashval.hashval_imp, prepare_notlast_imp),
    (Hashval.hashval_ite, prepare_notlast_ite),
    (Hashval.hashval_equiv, prepare_notlast_equiv),
    (Hashval.hashval_all, prepare_notlast_all),
    (Hashval.hashval_ex, prepare_notlast_ex),
    (Hashval.hashval_dia, prepare_notlast_dia),
    (Hashval.hashval_box, prepare_notlast_box),
    (Hashval.hashval_sdia, prepare_notlast_sdia),
    (Hashval.hashval_last, rfun_skip[Tlseq]),
    (Hashval.hashval_lastexc, rfun_skip[Tlseq]),
    (Hashval.hashval_prime, rfun_skip[Tlseq]),
    (Hashval.hashval_dprime, rfun_skip[Tlseq]),
    (Hashval.hashval_alw, prepare_notlast_alw),
    (Hashval.hashval_ev, prepare_notlast_ev),
    (Hashval.hashval_until, prepare_notlast_until),
    (Hashval.hashval_unless, prepare_notlast_unless),
    (Hashval.hashval_sustains, prepare_notlast_sustains),
    (Hashval.hashval_snx, rfun_skip[Tlseq]),
    (Hashval.hashval_wnx, rfun_skip[Tlseq]),
    (Hashval.hashval_pall, ctl_pall_calc_dnf_fun),
    (Hashval.hashval_pex, ctl_pex_calc_dnf_fun),
    (Hashval.hashval_tlprefix, prepare_notlast_tlprefix),
    (Hashval.hashval_star, prepare_notlast_star),
    (Hashval.hashval_vl_parasg, excprg_assign_dnf_new_fun),
    (Hashval.hashval_rgb_parasg, prepare_notlast_rgbox_assign_exc),
    (Hashval.hashval_rgd_parasg, prepare_notlast_rgdia_assign_exc),
    (Hashval.hashval_vl_comp, excitl_comp_calc_dnf_fun),
    (Hashval.hashval_rgb_comp, prepare_notlast_rgbox_comp_exc),
    (Hashval.hashval_rgd_comp, prepare_notlast_rgdia_comp_exc),
    (Hashval.hashval_vl_call, excprg_call_calc_dnf_fun),
    (Hashval.hashval_rgb_call, prepare_notlast_rgbox_call_exc),
    (Hashval.hashval_rgd_call, prepare_notlast_rgdia_call_exc),
    (Hashval.hashval_vl_if, prepare_notlast_if_exc),
    (Hashval.hashval_rgb_if, prepare_notlast_rgbox_if_exc),
    (Hashval.hashval_rgd_if, prepare_notlast_rgdia_if_exc),
    (Hashval.hashval_vl_itlif, prepare_notlast_itlif_exc),
    (Hashval.hashval_rgb_itlif, prepare_notlast_rgbox_itlif_exc),
    (Hashval.hashval_rgd_itlif, prepare_notlast_rgdia_itlif_exc),
    (Hashval.hashval_vl_let, prepare_notlast_let_exc),
    (Hashval.hashval_rgb_let, prepare_notlast_rgbox_let_exc),
    (Hashval.hashval_rgd_let, prepare_notlast_rgdia_let_exc),
    (Hashval.hashval_vl_itllet, prepare_notlast_itllet_exc),
    (Hashval.hashval_rgb_itllet, prepare_notlast_rgbox_itllet_exc),
    (Hashval.hashval_rgd_itllet, prepare_notlast_rgdia_itllet_exc),
    (Hashval.hashval_vl_skip, excprg_skip_dnf_new_fun),
    (Hashval.hashval_rgb_skip, prepare_notlast_rgbox_skip_exc),
    (Hashval.hashval_rgd_skip, prepare_notlast_rgdia_skip_exc),
    (Hashval.hashval_vl_abort, excprg_abort_dnf_new_fun),
    (Hashval.hashval_rgb_abort, prepare_notlast_rgbox_abort_exc),
    (Hashval.hashval_rgd_abort, prepare_notlast_rgdia_abort_exc),
    (Hashval.hashval_vl_while, prepare_notlast_while_exc),
    (Hashval.hashval_rgb_while, prepare_notlast_rgbox_while_exc),
    (Hashval.hashval_rgd_while, prepare_notlast_rgdia_while_exc),
    (Hashval.hashval_vl_itlwhile, prepare_notlast_itlwhile_exc),
    (Hashval.hashval_rgb_itlwhile, prepare_notlast_rgbox_itlwhile_exc),
    (Hashval.hashval_rgd_itlwhile, prepare_notlast_rgdia_itlwhile_exc),
    (Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun, prepare_notlast)),
    (Hashval.hashval_rgb_exprprog, prepare_notlast_rgbox_progexpr_exc),
    (Hashval.hashval_rgd_exprprog, prepare_notlast_rgdia_progexpr_exc),
    (Hashval.hashval_vl_por, prepare_notlast_por_exc),
    (Hashval.hashval_rgb_por, prepare_notlast_rgbox_por_exc),
    (Hashval.hashval_rgd_por, prepare_notlast_rgdia_por_exc),
    (Hashval.hashval_vl_itlpor, prepare_notlast_itlpor_exc),
    (Hashval.hashval_rgb_itlpor, prepare_notlast_rgbox_itlpor_exc),
    (Hashval.hashval_rgd_itlpor, prepare_notlast_rgdia_itlpor_exc),
    (Hashval.hashval_vl_choose, prepare_notlast_choose_exc),
    (Hashval.hashval_vl_fullchoose, prepare_notlast_fullchoose_exc),
    (Hashval.hashval_rgb_choose, prepare_notlast_rgbox_choose_exc),
    (Hashval.hashval_rgd_choose, prepare_notlast_rgdia_choose_exc),
    (Hashval.hashval_rgb_fullchoose, prepare_notlast_rgbox_fullchoose_exc),
    (Hashval.hashval_vl_itlchoose, prepare_notlast_itlchoose_exc),
    (Hashval.hashval_rgb_itlchoose, prepare_notlast_rgbox_itlchoose_exc),
    (Hashval.hashval_rgd_fullchoose, prepare_notlast_rgdia_fullchoose_exc),
    (Hashval.hashval_rgd_itlchoose, prepare_notlast_rgdia_itlchoose_exc),
    (Hashval.hashval_vl_fullitlchoose, prepare_notlast_fullitlchoose_exc),
    (Hashval.hashval_rgb_fullitlchoose, prepare_notlast_rgbox_fullitlchoose_exc),
    (Hashval.hashval_rgd_fullitlchoose, prepare_notlast_rgdia_fullitlchoose_exc),
    (Hashval.hashval_vl_pstar,prepare_notlast_pstar),
    (Hashval.hashval_rgb_pstar, prepare_notlast_rgbox_pstar_exc),
    (Hashval.hashval_rgd_pstar, prepare_notlast_rgdia_pstar_exc),
    (Hashval.hashval_vl_atomic, prepare_notlast_atomic_exc),
    (Hashval.hashval_rgb_atomic, prepare_notlast_rgbox_atomic_exc),
    (Hashval.hashval_rgd_atomic, prepare_notlast_rgdia_atomic_exc),
    (Hashval.hashval_vl_pblocked, excprg_pblocked_dnf_new_fun),
    (Hashval.hashval_rgb_pblocked, prepare_notlast_rgbox_pblocked_exc),
    (Hashval.hashval_rgd_pblocked, prepare_notlast_rgdia_pblocked_exc),
    (Hashval.hashval_vl_ipar, par_ilv_calc_dnf_fun),
    (Hashval.hashval_rgb_ipar, prepare_notlast_rgbox_ipar),
    (Hashval.hashval_rgd_ipar, prepare_notlast_rgdia_ipar),
    (Hashval.hashval_vl_iparl, par_ilvl_calc_dnf_fun),
    (Hashval.hashval_rgb_iparl, prepare_notlast_rgbox_iparl),
    (Hashval.hashval_rgd_iparl, prepare_notlast_rgdia_iparl),
    (Hashval.hashval_vl_iparr, par_ilvr_calc_dnf_fun),
    (Hashval.hashval_rgb_iparr, prepare_notlast_rgbox_iparr),
    (Hashval.hashval_rgd_iparr, prepare_notlast_rgdia_iparr),
    (Hashval.hashval_vl_iparlb, par_ilvlb_calc_dnf_fun),
    (Hashval.hashval_rgb_iparlb, prepare_notlast_rgbox_iparlb),
    (Hashval.hashval_rgd_iparlb, prepare_notlast_rgdia_iparlb),
    (Hashval.hashval_vl_iparrb, par_ilvrb_calc_dnf_fun),
    (Hashval.hashval_rgb_iparrb, prepare_notlast_rgbox_iparrb),
    (Hashval.hashval_rgd_iparrb, prepare_notlast_rgdia_iparrb),
    (Hashval.hashval_vl_nfipar, nfpar_nfilv_calc_dnf_fun),
    (Hashval.hashval_rgb_nfipar, prepare_notlast_rgbox_nfipar),
    (Hashval.hashval_rgd_nfipar, prepare_notlast_rgdia_nfipar),
    (Hashval.hashval_vl_nfiparl, nfpar_nfilvl_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparl, prepare_notlast_rgbox_nfiparl),
    (Hashval.hashval_rgd_nfiparl, prepare_notlast_rgdia_nfiparl),
    (Hashval.hashval_vl_nfiparr, nfpar_nfilvr_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparr, prepare_notlast_rgbox_nfiparr),
    (Hashval.hashval_rgd_nfiparr, prepare_notlast_rgdia_nfiparr),
    (Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparlb, prepare_notlast_rgbox_nfiparlb),
    (Hashval.hashval_rgd_nfiparlb, prepare_notlast_rgdia_nfiparlb),
    (Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_calc_dnf_fun),
    (Hashval.hashval_rgb_nfiparrb, prepare_notlast_rgbox_nfiparrb),
    (Hashval.hashval_rgd_nfiparrb, prepare_notlast_rgdia_nfiparrb),
    (Hashval.hashval_vl_forall_fair, prepare_notlast_forall_fair_exc),
    (Hashval.hashval_vl_forall_nfair, prepare_notlast_forall_nfair_exc),
    (Hashval.hashval_rgb_forall_fair, prepare_notlast_rgbox_forall_fair_exc),
    (Hashval.hashval_rgd_forall_fair, prepare_notlast_rgdia_forall_fair_exc),
    (Hashval.hashval_rgb_forall_nfair, prepare_notlast_rgbox_forall_nfair_exc),
    (Hashval.hashval_rgd_forall_nfair, prepare_notlast_rgdia_forall_nfair_exc),
    (Hashval.hashval_vl_throw, excprg_throw_fun),
    (Hashval.hashval_rgb_throw, prepare_notlast_rgbox_throw_exc),
    (Hashval.hashval_rgd_throw, prepare_notlast_rgdia_throw_exc),
    (Hashval.hashval_vl_try, excitl_try_calc_dnf_fun),
    (Hashval.hashval_rgb_try, prepare_notlast_rgbox_try_exc),
    (Hashval.hashval_rgd_try, prepare_notlast_rgdia_try_exc),
    (Hashval.hashval_vl_annotated, prepare_notlast_annotated_exc),
    (Hashval.hashval_rgb_annotated, prepare_notlast_rgbox_annotated_exc),
    (Hashval.hashval_rgd_annotated, prepare_notlast_rgdia_annotated_exc),
    (Hashval.hashval_vl_labeled, prepare_notlast_annotated_exc),
    (Hashval.hashval_rgb_labeled, prepare_notlast_rgbox_annotated_exc),
    (Hashval.hashval_rgd_labeled, prepare_notlast_rgdia_annotated_exc),
    (Hashval.hashval_vl_await, prepare_notlast_await_exc),
    (Hashval.hashval_rgb_await, prepare_notlast_rgbox_await_exc),
    (Hashval.hashval_rgd_await, prepare_notlast_rgdia_await_exc),
    (Hashval.hashval_none, rfun_skip[Tlseq])
  ))

  /**
   * Last alternative in prepare_notlast: it never returns a state but throws a Typeerror, so a
   * formula that neither prepare_atom_fun nor the chosen table handles surfaces as this error
   * rather than being passed on unchanged.
   */
  def prepare_notlast_error_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = x0 match {case st =>
    // The single catch-all case binds the whole state; the message is built from the
    // pretty-printed tlseq_expr of that state.
    throw Typeerror(List("Could not prepare (notlast) " + Prettyprint.xpp(st.st_obj.tlseq_expr)))
  }
  
  /**
   * Entry point that most handlers below call back into. The flag tlwithdefinedness is read on
   * every call, so each recursive step chooses its table afresh. In both branches
   * prepare_notlast_error_fun is the second argument of rfun_or2, after the dispatcher.
   */
  def prepare_notlast(tlst : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  // Exception-aware branch: prepare_notlast0_exc, which carries the lastexc, throw, try, forall
  // and annotated entries.
  if (tlwithdefinedness) rfun_or2(prepare_notlast0_exc,
                                  prepare_notlast_error_fun)(tlst)
  else rfun_or2(prepare_notlast0, prepare_notlast_error_fun)(tlst)

  /**
   * Plain dispatcher: prepare_atom_fun is placed ahead of the hash table in rfun_or2, so atom
   * handling is not part of either table.
   */
  def prepare_notlast0(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(prepare_atom_fun, prepare_notlast_hashfun)(x0)

  /**
   * Same pairing as prepare_notlast0 but with the exception table; both dispatchers share
   * prepare_atom_fun, so whatever it covers is handled alike under either setting of
   * tlwithdefinedness.
   */
  def prepare_notlast0_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
    rfun_or2(prepare_atom_fun, prepare_notlast_exc_hashfun)(x0)

    
  /**
   * Negation: prop_not_lem_fun is given prepare_notlast to apply inside the negation, so the
   * negated formula goes back through the full dispatch. prepare_notlast_rgdia_abort and its
   * exception variant call this handler directly instead of going through the table.
   */
  def prepare_notlast_not(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    prop_not_lem_fun(prepare_notlast)(x0)
    
  /**
   * Conjunction: rfun_seq2 runs the _1 lemma wrapper before the _2 wrapper, and each is given
   * prepare_notlast, so both conjuncts are dispatched again, the first before the second.
   */
  def prepare_notlast_con(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prop_con_noenv_lem_1_fun(prepare_notlast), prop_con_noenv_lem_2_fun(prepare_notlast))(x0)

  /**
   * Disjunction, with the same two-step shape using the dis lemmas. Most program handlers below
   * reach their branches through prop_dis_noenv_lem_1_fun and _2_fun in this way.
   */
  def prepare_notlast_dis(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prop_dis_noenv_lem_1_fun(prepare_notlast), prop_dis_noenv_lem_2_fun(prepare_notlast))(x0)

  /**
   * Implication: the _1 and _2 imp lemmas each recurse through prepare_notlast.
   * prepare_notlast_sustains uses only the _1 lemma, for the implication its rule produces.
   */
  def prepare_notlast_imp(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prop_imp_noenv_lem_1_fun(prepare_notlast), prop_imp_noenv_lem_2_fun(prepare_notlast))(x0)
    
  /**
   * If-then-else formula: the three lemma wrappers run in the order 1, 2, 3, each recursing
   * through prepare_notlast. prepare_notlast_tlprefix uses the same three wrappers but in the
   * order 3, 1, 2, and gives the third a different function.
   */
  def prepare_notlast_ite(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prop_ite_lem_1_fun(prepare_notlast), rfun_seq2(prop_ite_lem_2_fun(prepare_notlast), prop_ite_lem_3_fun(prepare_notlast)))(x0)
    
  /**
   * Equivalence: the two equiv lemmas recurse into both sides through prepare_notlast, in the same
   * order as conjunction.
   */
  def prepare_notlast_equiv(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prop_equiv_noenv_lem_1_fun(prepare_notlast), prop_equiv_noenv_lem_2_fun(prepare_notlast))(x0)
  
  /**
   * Universal quantifier: fol_all_lem_fun receives prepare_notlast, so the quantified body goes
   * through the same dispatch as the top formula.
   */
  def prepare_notlast_all(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    fol_all_lem_fun(prepare_notlast)(x0)
  
  /**
   * Existential quantifier, with the same shape as the universal case using fol_ex_lem_fun. The
   * plain and exception let and itllet handlers hand their rule's result straight to this def
   * rather than to the table.
   */
  def prepare_notlast_ex(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    fol_ex_lem_fun(prepare_notlast)(x0)
  
  /**
   * Box: dl_box_split_fun is applied first and its result is dispatched again through
   * prepare_notlast. Dia and sdia below follow the same split-then-recurse shape with their own
   * split rules.
   */
  def prepare_notlast_box(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(dl_box_split_fun, prepare_notlast)(x0)
    
  def prepare_notlast_dia(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(dl_dia_split_fun, prepare_notlast)(x0)
   
  /**
   * Sdia has its own split rule, dl_sdia_split_fun, but otherwise matches box and dia.
   */
  def prepare_notlast_sdia(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(dl_sdia_split_fun, prepare_notlast)(x0)
  
  /**
   * Always: rfun_or2 gets two alternatives. The first starts with ltl_alwev_fun and recurses only
   * at the position reached by con_1 and then dis_1. The second uses ltl_alw_fun and recurses into
   * the first conjunct only. In both alternatives this handler leaves other positions of the
   * unfolded result as the rule produced them.
   */
  def prepare_notlast_alw(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(rfun_seq2(ltl_alwev_fun, 
        prop_con_noenv_lem_1_fun(prop_dis_noenv_lem_1_fun(prepare_notlast))),
      rfun_seq2(ltl_alw_fun, prop_con_noenv_lem_1_fun(prepare_notlast)))(x0) 

  /**
   * Eventually: after ltl_ev_fun only the first disjunct of the result is dispatched again; this
   * handler does no more work on the second disjunct.
   */
  def prepare_notlast_ev(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_ev_fun, prop_dis_noenv_lem_1_fun(prepare_notlast))(x0)

  /**
   * Until: rfun_seq applies the listed functions left to right. After ltl_untl_fun, the first
   * disjunct is dispatched whole, and inside the second disjunct only its first conjunct is. The
   * second alternative of the unless handler repeats this list with ltl_unls_fun.
   */
  def prepare_notlast_until(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(ltl_untl_fun, prop_dis_noenv_lem_1_fun(prepare_notlast),
                  prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prepare_notlast))))(x0)

  /**
   * Unless: the first alternative picks between ltl_relyguar2_fun and ltl_relyguar_fun (an inner
   * rfun_or2, relyguar2 placed first). It then prepares the first conjunct and the first disjunct
   * inside the second conjunct. The outer rfun_or2 holds, as its second alternative, the
   * until-style list led by ltl_unls_fun.
   */
  def prepare_notlast_unless(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(rfun_seq(List(rfun_or2(ltl_relyguar2_fun, ltl_relyguar_fun), 
                           prop_con_noenv_lem_1_fun(prepare_notlast),
                           prop_con_noenv_lem_2_fun(prop_dis_noenv_lem_1_fun(prepare_notlast)))),
            rfun_seq(List(ltl_unls_fun, prop_dis_noenv_lem_1_fun(prepare_notlast),
                  prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prepare_notlast)))))(x0)

  /**
   * Sustains: after ltl_sus_fun, the first conjunct is dispatched whole, and in the second
   * conjunct only the position selected by the imp _1 lemma is.
   */
  def prepare_notlast_sustains(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(ltl_sus_fun, prop_con_noenv_lem_1_fun(prepare_notlast),
                  prop_con_noenv_lem_2_fun(prop_imp_noenv_lem_1_fun(prepare_notlast))))(x0)
    
  /**
   * Prefix formula: itl_prfx_to_ite_fun turns it into an if-then-else. The third branch is handled
   * first and goes to itl_prfx_calc_dnf_notpsinotlast_fun rather than to prepare_notlast; the
   * first and second branches are then dispatched again.
   */
  def prepare_notlast_tlprefix(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(itl_prfx_to_ite_fun, prop_ite_lem_3_fun(itl_prfx_calc_dnf_notpsinotlast_fun),
                  prop_ite_lem_1_fun(prepare_notlast), prop_ite_lem_2_fun(prepare_notlast)))(x0)

  /**
   * Star: prg_nlast_star_fun is followed by itl_comp_calc_dnf_fun, not prepare_notlast, so the
   * composition calc-dnf function finishes the result rather than this table.
   */
  def prepare_notlast_star(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_nlast_star_fun, itl_comp_calc_dnf_fun)(x0)

  /**
   * Program star: prg_nlast_pstar_fun followed by itl_comp_calc_dnf_fun. The exception table also
   * maps vl_pstar here, so this handler serves both settings.
   */
  def prepare_notlast_pstar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_nlast_pstar_fun, itl_comp_calc_dnf_fun)(x0)

  //Seq. Progs
  def prepare_notlast_if(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Program if: after prg_if_fun, the four steps reach both conjuncts of both disjuncts of the
    // rule's result. Only the first conjunct of the second disjunct is wrapped in
    // prop_not_lem_fun, so that position is prepared inside its negation. prepare_notlast_itlif
    // and prepare_notlast_while repeat these four steps after their own rule, so a change to one
    // list likely belongs in all three.
    rfun_seq(List(prg_if_fun, 
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
    ))(x0)

  /**
   * Exception-aware if: excprg_if_fun runs first. The same four steps as the plain handler are
   * wrapped in excprg_enter_exception_dis_fun, so they apply in the position that wrapper selects
   * rather than to the whole result.
   */
  def prepare_notlast_if_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_if_fun, excprg_enter_exception_dis_fun(
        rfun_seq(List(
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
        ))                  
    ))(x0)

  /**
   * ITL if: the steps match prepare_notlast_if; only the leading rule, prg_itlif_fun, differs.
   */
  def prepare_notlast_itlif(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_itlif_fun, 
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
    ))(x0)

  /**
   * Exception variant of ITL if: excprg_itlif_fun with the four steps inside
   * excprg_enter_exception_dis_fun, as in prepare_notlast_if_exc.
   */
  def prepare_notlast_itlif_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_itlif_fun, excprg_enter_exception_dis_fun(
        rfun_seq(List(
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
        ))                  
    ))(x0)
      
  /**
   * Program while: prg_whl_fun, then the four conjunct positions as in prepare_notlast_if,
   * including the negated first conjunct of the second disjunct.
   */
  def prepare_notlast_while(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_whl_fun, 
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
    ))(x0)

  /**
   * Exception while: excprg_whl_fun, with the same four steps inside
   * excprg_enter_exception_dis_fun.
   */
  def prepare_notlast_while_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_whl_fun, excprg_enter_exception_dis_fun(
        rfun_seq(List(
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_notlast)),
        prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_notlast)),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))                  
        ))                  
    ))(x0)

  /**
   * ITL while: after prg_nlast_itlwhl_fun, the first conjunct is dispatched again. The second
   * conjunct goes to itl_comp_calc_dnf_fun instead of prepare_notlast, as in the star handlers.
   */
  def prepare_notlast_itlwhile(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_nlast_itlwhl_fun, prop_con_noenv_lem_1_fun(prepare_notlast),
                  prop_con_noenv_lem_2_fun(itl_comp_calc_dnf_fun)))(x0)

  /**
   * Exception variant: both conjunct steps sit inside excprg_enter_exception_dis_fun. The second
   * conjunct uses excitl_comp_calc_dnf_fun, the function the exception table also maps vl_comp to.
   */
  def prepare_notlast_itlwhile_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_nlast_itlwhl_fun, excprg_enter_exception_dis_fun(
        rfun_seq2(prop_con_noenv_lem_1_fun(prepare_notlast),
        prop_con_noenv_lem_2_fun(excitl_comp_calc_dnf_fun))
    ))(x0)
    
  /**
   * ITL let: the result of prg_itllet_fun goes straight to prepare_notlast_ex, so the table is not
   * consulted for it. If the rule returned a formula that is not handled by the existential lemma,
   * no other handler here is tried.
   */
  def prepare_notlast_itllet(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itllet_fun, prepare_notlast_ex)(x0)
    
  /**
   * Exception variant: excprg_itllet_dnf_fun, then the existential handler inside
   * excprg_enter_exception_dis_fun.
   */
  def prepare_notlast_itllet_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_itllet_dnf_fun, excprg_enter_exception_dis_fun(prepare_notlast_ex))(x0)
      
  /**
   * Program let: prg_let_fun, then prepare_notlast_ex directly, as for itllet.
   */
  def prepare_notlast_let(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_let_fun, prepare_notlast_ex)(x0)
    
  /**
   * Exception let: excprg_let_fun, then prepare_notlast_ex inside excprg_enter_exception_dis_fun.
   */
  def prepare_notlast_let_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_let_fun, excprg_enter_exception_dis_fun(prepare_notlast_ex))(x0)

  /**
   * Atomic block: the rule is combined with prepare_notlast through rfun_seqpost2 rather than
   * rfun_seq2. The annotated, pstar, atomic and await rely-guarantee handlers use the same
   * combinator.
   */
  def prepare_notlast_atomic(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(prg_atomic_fun, prepare_notlast)(x0)
  
  /**
   * Exception atomic: only the rule changes, to excprg_atomic_fun; no
   * excprg_enter_exception_dis_fun wrapper is used here.
   */
  def prepare_notlast_atomic_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(excprg_atomic_fun, prepare_notlast)(x0)
    
  /**
   * ITL choose: after prg_itlchs_fun, the first disjunct is dispatched whole. In the second
   * disjunct, the first conjunct is prepared under negation and the second goes to
   * prg_abort_dnf_new_fun. The full variant differs only in sending that last conjunct to
   * prepare_notlast.
   */
  def prepare_notlast_itlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_itlchs_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prg_abort_dnf_new_fun))))(x0)

  /**
   * Exception variant: instead of fixed positions, prop_dis_traverse_fun applies prepare_notlast
   * across the disjunction from excprg_itlchs_fun. All four exception choose handlers share this
   * shape.
   */
  def prepare_notlast_itlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_itlchs_fun, 
        prop_dis_traverse_fun(prepare_notlast))(x0)

  /**
   * Full ITL choose: like prepare_notlast_itlchoose, but the second conjunct of the second
   * disjunct is dispatched through prepare_notlast instead of prg_abort_dnf_new_fun.
   */
  def prepare_notlast_fullitlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_fullitlchs_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))))(x0)

  /**
   * Exception full ITL choose: excprg_fullitlchs_fun, then prop_dis_traverse_fun with
   * prepare_notlast.
   */
  def prepare_notlast_fullitlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_fullitlchs_fun, 
        prop_dis_traverse_fun(prepare_notlast))(x0)
    
  /**
   * Program choose: the same step list as the ITL choose handler, with prg_chs_fun as the rule and
   * prg_abort_dnf_new_fun in the last position.
   */
  def prepare_notlast_choose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_chs_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prg_abort_dnf_new_fun))))(x0)

  /**
   * Exception choose: excprg_chs_fun, then prop_dis_traverse_fun with prepare_notlast.
   */
  def prepare_notlast_choose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_chs_fun, 
        prop_dis_traverse_fun(prepare_notlast))(x0)

  /**
   * Full program choose: the abort position is replaced by prepare_notlast, as in the full ITL
   * variant.
   */
  def prepare_notlast_fullchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_fullchs_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_notlast))))(x0)

  /**
   * Exception full choose: excprg_fullchs_fun, then the disjunction traversal.
   */
  def prepare_notlast_fullchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_fullchs_fun, 
        prop_dis_traverse_fun(prepare_notlast))(x0)
  
  /**
   * Annotated programs, and labeled ones through the exception table: prg_annotated_fun combined
   * with prepare_notlast through rfun_seqpost2. These handlers appear only in the exception table.
   */
  def prepare_notlast_annotated_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(prg_annotated_fun, prepare_notlast)(x0)
    
  /**
   * Box variant: rg_box_annotated_fun from Assert, combined the same way.
   */
  def prepare_notlast_rgbox_annotated_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(rg_box_annotated_fun, prepare_notlast)(x0)

  /**
   * Dia variant: rg_dia_annotated_fun, combined the same way.
   */
  def prepare_notlast_rgdia_annotated_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(rg_dia_annotated_fun, prepare_notlast)(x0)

  /**
   * Await: after par_awt_nlst_fun only the first conjunct is dispatched again, inside a negation;
   * this handler leaves the rest of the rule's result as produced.
   */
  def prepare_notlast_await(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(par_awt_nlst_fun, prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast))))(x0)

  /**
   * Exception await: the same negated first-conjunct step, placed inside
   * excprg_enter_exception_dis_fun after excprg_awt_nlst_fun.
   */
  def prepare_notlast_await_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(excprg_awt_nlst_fun, excprg_enter_exception_dis_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_notlast)))))(x0)

  /**
   * itlpor: both disjuncts produced by prg_itlpor_fun are dispatched again, the first before the
   * second.
   */
  def prepare_notlast_itlpor(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  /**
   * Exception itlpor differs only in the rule excprg_itlpor_fun; its steps are not wrapped in
   * excprg_enter_exception_dis_fun.
   */
  def prepare_notlast_itlpor_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(excprg_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  
  /**
   * por: the same two disjunct steps after prg_por_fun.
   */
  def prepare_notlast_por(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(prg_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  /**
   * Exception por: excprg_por_fun, then both disjuncts, with no exception wrapper.
   */
  def prepare_notlast_por_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(excprg_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
      prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)
    
    // RG progra. 
  def prepare_notlast_rgbox_assign(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Rely-guarantee box assignment: the rule alone, with no recursive call, so this handler does
    // not dispatch its result again. The dia and exception assignment handlers are likewise bare
    // rule calls.
    Rgboxdia.rg_box_assign_fun(x0)

  def prepare_notlast_rgbox_assign_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception box assignment: the rule comes from RGasg instead of Rgboxdia.
    RGasg.excrg_box_assign_fun(x0)
    
  def prepare_notlast_rgbox_atomic(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box atomic: rfun_seqpost2 pairs the Rgboxdia rule with prepare_notlast; the exception
    // variant takes its rule from RGatomic.
    rfun_seqpost2(Rgboxdia.prg_rgbox_atomic_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_atomic_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGatomic.excprg_rgbox_atomic_fun, prepare_notlast)(x0)

  /**
   * RG dia atomic mirrors the box handler with the dia rule.
   */
  def prepare_notlast_rgdia_atomic(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(Rgboxdia.prg_rgdia_atomic_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_atomic_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGatomic.excprg_rgdia_atomic_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_assign(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia assignment: bare Rgboxdia rule, no recursion.
    Rgboxdia.rg_dia_assign_fun(x0)

  def prepare_notlast_rgdia_assign_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception dia assignment: bare RGasg rule, no recursion.
    RGasg.excrg_dia_assign_fun(x0)
    
  /**
   * RG box if: the Rgboxdia rule (plain) or RGif rule (exception), then prepare_notlast on the
   * result; box and dia differ only in the rule. The itlif, while, itlwhile, let, itllet, choose,
   * skip, pblocked and throw handlers below share this rule-then-recurse shape.
   */
  def prepare_notlast_rgbox_if(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_box_if_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_if_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGif.excrg_box_if_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_if(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia if: Rgboxdia.rg_dia_if_fun, then prepare_notlast.
    rfun_seq2(Rgboxdia.rg_dia_if_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_if_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGif.excrg_dia_if_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_itlif(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box itlif: Rgboxdia rule, then prepare_notlast; the exception pair takes its rules from
    // RGif.
    rfun_seq2(Rgboxdia.rg_box_itlif_fun, prepare_notlast)(x0)
   
  def prepare_notlast_rgbox_itlif_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGif.excrg_box_itlif_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_itlif(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia itlif: same shape with the dia rule.
    rfun_seq2(Rgboxdia.rg_dia_itlif_fun, prepare_notlast)(x0)
   
  def prepare_notlast_rgdia_itlif_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGif.excrg_dia_itlif_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_while(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG while: rules come from Rgboxdia for the plain table and from RGwhilepstar for the
    // exception table, each followed by prepare_notlast.
    rfun_seq2(Rgboxdia.rg_box_whl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_while_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGwhilepstar.excrg_box_whl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_while(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_whl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_while_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGwhilepstar.excrg_dia_whl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_itlwhile(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG itlwhile: unlike the plain itlwhile handler, the whole result is dispatched again rather
    // than split into conjuncts with itl_comp_calc_dnf_fun.
    rfun_seq2(Rgboxdia.rg_box_itlwhl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_itlwhile_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGwhilepstar.excrg_box_itlwhl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_itlwhile(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_itlwhl_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_itlwhile_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGwhilepstar.excrg_dia_itlwhl_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_call(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box call: prg_call_fun(true) is applied, then prepare_notlast. The rgdia handler below
    // uses the same call, so here box and dia calls get identical treatment.
    rfun_seq2(prg_call_fun(true), prepare_notlast)(x0)
  
  def prepare_notlast_rgbox_call_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception box call: excprg_call_fun(true, None), then prepare_notlast; the rgdia exception
    // handler makes the same call.
    rfun_seq2(excprg_call_fun(true, None), prepare_notlast)(x0)

  def prepare_notlast_rgdia_call(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_call_fun(true), prepare_notlast)(x0)
  
  def prepare_notlast_rgdia_call_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excprg_call_fun(true, None), prepare_notlast)(x0)

  def prepare_notlast_rgbox_itllet(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box itllet: rule from Rgboxdia (plain) or RGlet (exception), then prepare_notlast. This
    // differs from the plain let handlers, which go straight to prepare_notlast_ex.
    rfun_seq2(Rgboxdia.rg_box_itllet_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_itllet_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGlet.excrg_box_itllet_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_itllet(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_itllet_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_itllet_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGlet.excrg_dia_itllet_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_let(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box let: same shape with rg_box_let_fun; the dia and exception versions only swap the
    // rule.
    rfun_seq2(Rgboxdia.rg_box_let_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_let_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGlet.excrg_box_let_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_let(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_let_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_let_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGlet.excrg_dia_let_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_itlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box itlchoose, exception table: the rule is referenced unqualified through the wildcard
    // imports and followed by prepare_notlast. The plain RG choose handlers name Rgboxdia
    // explicitly.
    rfun_seq2(excrg_box_itlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgbox_itlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_box_itlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_itlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_itlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_itlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_itlchs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_choose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box choose: Rgboxdia rule, then prepare_notlast. Unlike the plain program choose handler,
    // no position goes to prg_abort_dnf_new_fun.
    rfun_seq2(Rgboxdia.rg_box_chs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_choose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_box_chs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_choose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_chs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_choose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_chs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgbox_fullitlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG full ITL choose handlers: rule, then prepare_notlast, box and dia alike.
    rfun_seq2(Rgboxdia.rg_box_fullitlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgbox_fullitlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_box_fullitlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_fullitlchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_fullitlchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_fullitlchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_fullitlchs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_fullchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG full choose handlers: the same rule-then-recurse pairs.
    rfun_seq2(Rgboxdia.rg_box_fullchs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_fullchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_box_fullchs_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_fullchoose(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_fullchs_fun,  prepare_notlast)(x0)

  def prepare_notlast_rgdia_fullchoose_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_fullchs_fun,  prepare_notlast)(x0)
    
    
  def prepare_notlast_rgbox_skip(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG skip: Rgboxdia (plain) or RGskipabort (exception) rule, then prepare_notlast; the
    // pblocked handlers follow the same pattern.
    rfun_seq2(Rgboxdia.rg_box_skip_fun,  prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_skip_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_box_skip_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgdia_skip(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_skip_fun,  prepare_notlast)(x0)    

  def prepare_notlast_rgdia_skip_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_dia_skip_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgbox_pblocked(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box pblocked: Rgboxdia rule, then prepare_notlast; the exception variant uses
    // RGskipabort.
    rfun_seq2(Rgboxdia.rg_box_pblocked_fun,  prepare_notlast)(x0)    

  def prepare_notlast_rgbox_pblocked_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_box_pblocked_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgdia_pblocked(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(Rgboxdia.rg_dia_pblocked_fun,  prepare_notlast)(x0)    

  def prepare_notlast_rgdia_pblocked_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_dia_pblocked_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgbox_throw_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =    
    // RG box throw, exception table only: RGtrythrow rule, then prepare_notlast; the dia variant
    // mirrors it.
    rfun_seq2(RGtrythrow.excrg_box_throw_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgdia_throw_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =    
    rfun_seq2(RGtrythrow.excrg_dia_throw_fun,  prepare_notlast)(x0)    
    
  def prepare_notlast_rgbox_abort(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box abort: rule, then prepare_notlast through the full dispatch.
    rfun_seq2(Rgboxdia.rg_box_abort_fun,  prepare_notlast)(x0)    

  def prepare_notlast_rgbox_abort_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_box_abort_fun,  prepare_notlast)(x0)    

  def prepare_notlast_rgdia_abort(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia abort: the result goes directly to prepare_notlast_not, unlike the box variant, so
    // only the negation handler is used on it. The exception variant does the same with the
    // RGskipabort rule.
    rfun_seq2(Rgboxdia.rg_dia_abort_fun,  prepare_notlast_not)(x0)    

  def prepare_notlast_rgdia_abort_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGskipabort.excrg_dia_abort_fun,  prepare_notlast_not)(x0)    
  
  def prepare_notlast_rgbox_progexpr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box program expression: rfun_or2 gets two alternatives, exprprog_dual and then
    // progexpr_dual, each followed by prepare_notlast; the order sets which rule is attempted
    // first.
    rfun_or2(rfun_seq2(Rgboxdia.rg_box_exprprog_dual_fun, prepare_notlast),
             rfun_seq2(Rgboxdia.rg_box_progexpr_dual_fun, prepare_notlast)
            )(x0)
  
  def prepare_notlast_rgbox_progexpr_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception variant: the same two alternatives with rules from ExcRgboxdia.
    rfun_or2(rfun_seq2(ExcRgboxdia.excrg_box_exprprog_dual_fun, prepare_notlast),
             rfun_seq2(ExcRgboxdia.excrg_box_progexpr_dual_fun, prepare_notlast)
            )(x0)
  
  def prepare_notlast_rgdia_progexpr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia program expression: mirror of the box handler with the dia dual rules.
    rfun_or2(rfun_seq2(Rgboxdia.rg_dia_exprprog_dual_fun, prepare_notlast),
             rfun_seq2(Rgboxdia.rg_dia_progexpr_dual_fun, prepare_notlast)
            )(x0)
  
  def prepare_notlast_rgdia_progexpr_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception dia variant: ExcRgboxdia dia dual rules, same order.
    rfun_or2(rfun_seq2(ExcRgboxdia.excrg_dia_exprprog_dual_fun, prepare_notlast),
             rfun_seq2(ExcRgboxdia.excrg_dia_progexpr_dual_fun, prepare_notlast)
            )(x0)
  
  def prepare_notlast_rgbox_pstar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box pstar: rule combined with prepare_notlast by rfun_seqpost2, as for atomic and await;
    // the exception versions take rules from RGwhilepstar.
    rfun_seqpost2(Rgboxdia.rg_box_pstar_fun, prepare_notlast)(x0)
 
  def prepare_notlast_rgbox_pstar_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGwhilepstar.excrg_box_pstar_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_pstar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia pstar: the same rfun_seqpost2 pairing with the dia rule.
    rfun_seqpost2(Rgboxdia.rg_dia_pstar_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_pstar_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGwhilepstar.excrg_dia_pstar_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_await(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box await: plain rule from Rgboxdia, exception rule from RGatomic, each combined with
    // prepare_notlast through rfun_seqpost2.
    rfun_seqpost2(Rgboxdia.rg_box_awt_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgbox_await_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGatomic.excrg_box_awt_fun, prepare_notlast)(x0)

  def prepare_notlast_rgdia_await(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia await mirrors the box handler.
    rfun_seqpost2(Rgboxdia.rg_dia_awt_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_await_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(RGatomic.excrg_dia_awt_fun, prepare_notlast)(x0)

  def prepare_notlast_rgbox_itlpor(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box itlpor: both disjuncts from the rule are dispatched again, the first before the
    // second. The por handlers and the exception versions, with rules from RGchoose, use the same
    // two steps.
    rfun_seq(List(Rgboxdia.rg_box_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  def prepare_notlast_rgbox_itlpor_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(RGchoose.excrg_box_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0) 

  def prepare_notlast_rgdia_itlpor(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia itlpor: the same two disjunct steps after Rgboxdia.rg_dia_itlpor_fun.
    rfun_seq(List(Rgboxdia.rg_dia_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  def prepare_notlast_rgdia_itlpor_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(RGchoose.excrg_dia_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  def prepare_notlast_rgbox_por(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG box por: Rgboxdia.rg_box_por_fun, then both disjuncts.
    rfun_seq(List(Rgboxdia.rg_box_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  def prepare_notlast_rgbox_por_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(RGchoose.excrg_box_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0) 

  def prepare_notlast_rgdia_por(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // RG dia por: the same steps with the dia rule.
    rfun_seq(List(Rgboxdia.rg_dia_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0)

  def prepare_notlast_rgdia_por_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq(List(RGchoose.excrg_dia_por_fun, prop_dis_noenv_lem_1_fun(prepare_notlast), 
    prop_dis_noenv_lem_2_fun(prepare_notlast)))(x0) 
  
  /**
   * RG box sequential composition: Step.step_calc_all_fun gets the composition lemma (built with
   * tl_calc_dnf_fun), the false, disjunction and existential rules, and a guarded list of step
   * functions. rfun_or_testexpr applies the list only to formulas that are rg boxes whose program
   * is a composition, and the list order sets which step function comes first. The lastdnf and
   * step-last entries end in prepare_notlast; the bare rg_box_comp_step_h1_fun does not recurse.
   */
  def prepare_notlast_rgbox_comp(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // The weak-step entry uses rfun_seqpost2 to treat the conjunction it produces: the first
    // conjunct gets the lastdnf rule plus prepare_notlast, and the second gets only the step rule.
    Step.step_calc_all_fun(Rgboxdia.rg_box_comp_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), Rgboxdia.rg_box_comp_false_fun, 
      Rgboxdia.rg_box_comp_dis_fun, Rgboxdia.rg_box_comp_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.compp), 
        List(rfun_seq2(Rgboxdia.rg_box_lastdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(Rgboxdia.rg_box_comp_step_last_h1_fun, prepare_notlast),
          Rgboxdia.rg_box_comp_step_h1_fun,
          rfun_seqpost2(Rgboxdia.rg_box_comp_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(Rgboxdia.rg_box_lastdnf_comp_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(Rgboxdia.rg_box_comp_step_h1_fun)))
        )
      )                        
    )(x0)

  /**
   * Exception box composition: the same structure, with rules from RGbasic, ExcRgboxdia and
   * RGcomp. The longer list adds lastnoexcdnf, the op, any and no lastexc steps, and a stepprog
   * rule ahead of the plain step rule. Every entry except stepprog, step and the weak step ends in
   * prepare_notlast.
   */
  def prepare_notlast_rgbox_comp_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // The weak step here keeps the plain shape: lastdnf plus prepare_notlast on the first
    // conjunct, and the bare step rule on the second.
    Step.step_calc_all_fun(RGbasic.excrg_box_comp_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), ExcRgboxdia.excrg_box_comp_false_fun, 
      ExcRgboxdia.excrg_box_comp_dis_fun, ExcRgboxdia.excrg_box_comp_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.compp), 
        List(rfun_seq2(RGcomp.excrg_box_lastnoexcdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_box_lastdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_box_comp_step_op_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_box_comp_step_any_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_box_comp_step_no_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_box_comp_step_last_h1_fun, prepare_notlast),
          RGcomp.excrg_box_comp_stepprog_h1_fun,
          RGcomp.excrg_box_comp_step_h1_fun,
          rfun_seqpost2(RGcomp.excrg_box_comp_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(RGcomp.excrg_box_lastdnf_comp_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(RGcomp.excrg_box_comp_step_h1_fun)))
        )
      )                        
    )(x0)
    
  /**
   * RG dia composition: mirror of the box handler, testing rgdiap instead of rgboxp and using the
   * dia rules from Rgboxdia.
   */
  def prepare_notlast_rgdia_comp(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    Step.step_calc_all_fun(Rgboxdia.rg_dia_comp_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), Rgboxdia.rg_dia_comp_false_fun, 
      Rgboxdia.rg_dia_comp_dis_fun, Rgboxdia.rg_dia_comp_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.compp), 
        List(rfun_seq2(Rgboxdia.rg_dia_lastdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(Rgboxdia.rg_dia_comp_step_last_h1_fun, prepare_notlast),
          Rgboxdia.rg_dia_comp_step_h1_fun,
          rfun_seqpost2(Rgboxdia.rg_dia_comp_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(Rgboxdia.rg_dia_lastdnf_comp_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(Rgboxdia.rg_dia_comp_step_h1_fun)))
        )
      )                        
    )(x0)    

  /**
   * Exception dia composition: mirror of the exception box handler, guarded by rgdiap and a
   * composition program.
   */
  def prepare_notlast_rgdia_comp_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    Step.step_calc_all_fun(RGbasic.excrg_dia_comp_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), ExcRgboxdia.excrg_dia_comp_false_fun, 
      ExcRgboxdia.excrg_dia_comp_dis_fun, ExcRgboxdia.excrg_dia_comp_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.compp), 
        List(rfun_seq2(RGcomp.excrg_dia_lastnoexcdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_dia_lastdnf_comp_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_dia_comp_step_op_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_dia_comp_step_any_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_dia_comp_step_no_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGcomp.excrg_dia_comp_step_last_h1_fun, prepare_notlast),
          RGcomp.excrg_dia_comp_stepprog_h1_fun,
          RGcomp.excrg_dia_comp_step_h1_fun,
          rfun_seqpost2(RGcomp.excrg_dia_comp_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(RGcomp.excrg_dia_lastdnf_comp_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(RGcomp.excrg_dia_comp_step_h1_fun)))
        )
      )                        
    )(x0)

  /**
   * RG box try-catch, exception table only: the same Step.step_calc_all_fun shape as composition,
   * guarded by rgboxp and trycatchp. The RGtrythrow lastdnf rule, the op, any and no lastexc
   * steps, and the last step are each followed by prepare_notlast. These are followed by the bare
   * step rule and a weak step whose first conjunct uses lastdnf plus prepare_notlast.
   */
  def prepare_notlast_rgbox_try_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
   Step.step_calc_all_fun(RGtrythrow.excrg_box_try_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
       RGtrythrow.excrg_box_try_false_fun, 
      RGtrythrow.excrg_box_try_dis_fun, RGtrythrow.excrg_box_try_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.trycatchp), 
        List(
          rfun_seq2(RGtrythrow.excrg_box_lastdnf_try_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_box_try_step_op_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_box_try_step_any_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_box_try_step_no_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_box_try_step_last_h1_fun, prepare_notlast),
          RGtrythrow.excrg_box_try_step_h1_fun,
          rfun_seqpost2(RGtrythrow.excrg_box_try_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(RGtrythrow.excrg_box_lastdnf_try_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(RGtrythrow.excrg_box_try_step_h1_fun)))
        )
      )                        
    )(x0)
      
  /**
   * RG dia try-catch: mirror of the box handler, guarded by rgdiap and trycatchp.
   */
  def prepare_notlast_rgdia_try_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    Step.step_calc_all_fun(RGtrythrow.excrg_dia_try_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), RGtrythrow.excrg_dia_try_false_fun, 
      RGtrythrow.excrg_dia_try_dis_fun, RGtrythrow.excrg_dia_try_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.trycatchp), 
        List(rfun_seq2(RGtrythrow.excrg_dia_lastdnf_try_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_dia_try_step_op_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_dia_try_step_any_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_dia_try_step_no_lastexc_h1_fun, prepare_notlast),
          rfun_seq2(RGtrythrow.excrg_dia_try_step_last_h1_fun, prepare_notlast),
          RGtrythrow.excrg_dia_try_step_h1_fun,
          rfun_seqpost2(RGtrythrow.excrg_dia_try_wstep_h_fun, 
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(RGtrythrow.excrg_dia_lastdnf_try_h1_fun, prepare_notlast)), 
                        prop_con_noenv_lem_2_fun(RGtrythrow.excrg_dia_try_step_h1_fun)))
        )
      )                        
    )(x0)

  /**
   * RG box interleaving: the inner rfun_or2 offers the two blocked-case rules, where blck_1 leads
   * to the right-interleaving handler and blck_2 to the left one. The alternative, rg_box_ilv_fun,
   * yields a disjunction whose first disjunct goes to the left handler and whose second goes to
   * the right.
   */
  def prepare_notlast_rgbox_ipar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
      rfun_or2(rfun_or2(
        rfun_seq2(RgboxdiaWfpar.rg_box_ilv_blck_1_fun, prepare_notlast_rgbox_iparr),
        rfun_seq2(RgboxdiaWfpar.rg_box_ilv_blck_2_fun, prepare_notlast_rgbox_iparl)
      ),
        rfun_seq(List(RgboxdiaWfpar.rg_box_ilv_fun, 
          prop_dis_noenv_lem_1_fun(prepare_notlast_rgbox_iparl),
          prop_dis_noenv_lem_2_fun(prepare_notlast_rgbox_iparr)
          ))
        )(x0)
  
    // Left interleaving under box: Step.step_calc_all_fun with the ilvl lemma, false, disjunction
    // and existential rules, and a list guarded by rgboxp and intparp(true, PrecLeft). The lst and
    // bstp entries finish with prepare_notlast. The wstp and blck entries call back into this same
    // handler through rfun_post_lazy and sfun_traverse with prop_con_traverse_fun. The stp entry
    // has no follow-up.
    def prepare_notlast_rgbox_iparl(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_box_ilvl_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_box_ilvl_false_fun, 
      RgboxdiaWfpar.rg_box_ilvl_dis_fun, RgboxdiaWfpar.rg_box_ilvl_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecLeft)),
        List(
          rfun_seqpost2(RgboxdiaWfpar.rg_box_ilvl_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaWfpar.rg_box_ilvl_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparl)),
          rfun_post_lazy(RgboxdiaWfpar.rg_box_ilvl_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparl)),                   
          RgboxdiaWfpar.rg_box_ilvl_stp_h_fun,		
          rfun_seqpost2(RgboxdiaWfpar.rg_box_ilvl_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgbox_iparr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Right interleaving: the same as the left handler with the ilvr rules, PrecRight in the
    // guard, and calls back into this handler for the wstp and blck entries.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_box_ilvr_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_box_ilvr_false_fun, 
      RgboxdiaWfpar.rg_box_ilvr_dis_fun, RgboxdiaWfpar.rg_box_ilvr_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecRight)),
        List(
          rfun_seqpost2(RgboxdiaWfpar.rg_box_ilvr_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaWfpar.rg_box_ilvr_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparr)),
          rfun_post_lazy(RgboxdiaWfpar.rg_box_ilvr_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparr)),                   
          RgboxdiaWfpar.rg_box_ilvr_stp_h_fun,		
          rfun_seqpost2(RgboxdiaWfpar.rg_box_ilvr_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  /**
   * Left-blocked interleaving: the guard uses PrecLeftBlocked, and the list holds only the lst,
   * stp and wstp rules. None of them is followed by prepare_notlast, so this handler makes no call
   * back into this object.
   */
  def prepare_notlast_rgbox_iparlb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_box_ilvlb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_box_ilvlb_false_fun, 
      RgboxdiaWfpar.rg_box_ilvlb_dis_fun, RgboxdiaWfpar.rg_box_ilvlb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecLeftBlocked)),
        List(
          RgboxdiaWfpar.rg_box_ilvlb_lst_h_fun,			
          RgboxdiaWfpar.rg_box_ilvlb_stp_h_fun,
          RgboxdiaWfpar.rg_box_ilvlb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgbox_iparrb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Right-blocked interleaving: the same three bare rules with the ilvrb names and
    // PrecRightBlocked.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_box_ilvrb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_box_ilvrb_false_fun, 
      RgboxdiaWfpar.rg_box_ilvrb_dis_fun, RgboxdiaWfpar.rg_box_ilvrb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecRightBlocked)),
        List(
          RgboxdiaWfpar.rg_box_ilvrb_lst_h_fun,			
          RgboxdiaWfpar.rg_box_ilvrb_stp_h_fun,
          RgboxdiaWfpar.rg_box_ilvrb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgbox_nfipar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
      // nfipar under box: the same shape as prepare_notlast_rgbox_ipar, with the blocked-case and
      // split rules taken from RgboxdiaNfpar.
      rfun_or2(rfun_or2(
        rfun_seq2(RgboxdiaNfpar.rg_box_nfilv_blck_1_fun, prepare_notlast_rgbox_iparr),
        rfun_seq2(RgboxdiaNfpar.rg_box_nfilv_blck_2_fun, prepare_notlast_rgbox_iparl)
      ),
        rfun_seq(List(RgboxdiaNfpar.rg_box_nfilv_fun, 
          prop_dis_noenv_lem_1_fun(prepare_notlast_rgbox_iparl),
          prop_dis_noenv_lem_2_fun(prepare_notlast_rgbox_iparr)
          ))
        )(x0)
  
    def prepare_notlast_rgbox_nfiparl(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparl under box: the left-interleaving list structure with RgboxdiaNfpar rules and the
    // PrecLeft guard; the lst and bstp entries end in prepare_notlast.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_box_nfilvl_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_box_nfilvl_false_fun, 
      RgboxdiaNfpar.rg_box_nfilvl_dis_fun, RgboxdiaNfpar.rg_box_nfilvl_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecLeft)),
        List(
          rfun_seqpost2(RgboxdiaNfpar.rg_box_nfilvl_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaNfpar.rg_box_nfilvl_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparl)),
          rfun_post_lazy(RgboxdiaNfpar.rg_box_nfilvl_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparl)),                   
          RgboxdiaNfpar.rg_box_nfilvl_stp_h_fun,		
          rfun_seqpost2(RgboxdiaNfpar.rg_box_nfilvl_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgbox_nfiparr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparr under box: the right-hand counterpart, guarded by PrecRight, with the nfilvr rules.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_box_nfilvr_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_box_nfilvr_false_fun, 
      RgboxdiaNfpar.rg_box_nfilvr_dis_fun, RgboxdiaNfpar.rg_box_nfilvr_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecRight)),
        List(
          rfun_seqpost2(RgboxdiaNfpar.rg_box_nfilvr_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaNfpar.rg_box_nfilvr_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparr)),
          rfun_post_lazy(RgboxdiaNfpar.rg_box_nfilvr_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgbox_iparr)),                   
          RgboxdiaNfpar.rg_box_nfilvr_stp_h_fun,		
          rfun_seqpost2(RgboxdiaNfpar.rg_box_nfilvr_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgbox_nfiparlb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparlb under box: only the three bare nfilvlb rules, with no call back into
    // prepare_notlast.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_box_nfilvlb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_box_nfilvlb_false_fun, 
      RgboxdiaNfpar.rg_box_nfilvlb_dis_fun, RgboxdiaNfpar.rg_box_nfilvlb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecLeftBlocked)),
        List(
          RgboxdiaNfpar.rg_box_nfilvlb_lst_h_fun,			
          RgboxdiaNfpar.rg_box_nfilvlb_stp_h_fun,
          RgboxdiaNfpar.rg_box_nfilvlb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgbox_nfiparrb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparrb under box: the three bare nfilvrb rules, guarded by PrecRightBlocked.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_box_nfilvrb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_box_nfilvrb_false_fun, 
      RgboxdiaNfpar.rg_box_nfilvrb_dis_fun, RgboxdiaNfpar.rg_box_nfilvrb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgboxp && f.prog.intparp(true, PrecRightBlocked)),
        List(
          RgboxdiaNfpar.rg_box_nfilvrb_lst_h_fun,			
          RgboxdiaNfpar.rg_box_nfilvrb_stp_h_fun,
          RgboxdiaNfpar.rg_box_nfilvrb_wstp_h_fun
      )
    ))(x0)

  
  def prepare_notlast_rgdia_ipar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
      // RG dia interleaving: the blocked-case and split rules mirror the box handler, but the
      // follow-ups are CalcDnfCnf.rg_dia_ilvr_calc_dnf_fun and rg_dia_ilvl_calc_dnf_fun. Their
      // results are therefore not dispatched through this object's handlers; blck_1 again pairs
      // with the right-hand function.
      rfun_or2(rfun_or2(
        rfun_seq2(RgboxdiaWfpar.rg_dia_ilv_blck_1_fun, CalcDnfCnf.rg_dia_ilvr_calc_dnf_fun),
        rfun_seq2(RgboxdiaWfpar.rg_dia_ilv_blck_2_fun, CalcDnfCnf.rg_dia_ilvl_calc_dnf_fun)
      ),
        rfun_seq(List(RgboxdiaWfpar.rg_dia_ilv_fun, 
          prop_dis_noenv_lem_1_fun(CalcDnfCnf.rg_dia_ilvl_calc_dnf_fun), 
          prop_dis_noenv_lem_2_fun(CalcDnfCnf.rg_dia_ilvr_calc_dnf_fun)
          ))
          )(x0)  

  def prepare_notlast_rgdia_iparl(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Left interleaving under dia: the box structure with rgdiap in the guard; the wstp and blck
    // entries call back into this dia handler.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_dia_ilvl_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_dia_ilvl_false_fun, 
      RgboxdiaWfpar.rg_dia_ilvl_dis_fun, RgboxdiaWfpar.rg_dia_ilvl_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecLeft)),
        List(
          rfun_seqpost2(RgboxdiaWfpar.rg_dia_ilvl_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaWfpar.rg_dia_ilvl_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparl)),
          rfun_post_lazy(RgboxdiaWfpar.rg_dia_ilvl_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparl)),                   
          RgboxdiaWfpar.rg_dia_ilvl_stp_h_fun,		
          rfun_seqpost2(RgboxdiaWfpar.rg_dia_ilvl_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgdia_iparr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Right interleaving under dia: the ilvr dia rules with PrecRight and self-recursion.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_dia_ilvr_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_dia_ilvr_false_fun, 
      RgboxdiaWfpar.rg_dia_ilvr_dis_fun, RgboxdiaWfpar.rg_dia_ilvr_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecRight)),
        List(
          rfun_seqpost2(RgboxdiaWfpar.rg_dia_ilvr_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaWfpar.rg_dia_ilvr_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparr)),
          rfun_post_lazy(RgboxdiaWfpar.rg_dia_ilvr_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparr)),                   
          RgboxdiaWfpar.rg_dia_ilvr_stp_h_fun,		
          rfun_seqpost2(RgboxdiaWfpar.rg_dia_ilvr_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgdia_iparlb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Left-blocked under dia: three bare rules, no call back.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_dia_ilvlb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_dia_ilvlb_false_fun, 
      RgboxdiaWfpar.rg_dia_ilvlb_dis_fun, RgboxdiaWfpar.rg_dia_ilvlb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecLeftBlocked)),
        List(
          RgboxdiaWfpar.rg_dia_ilvlb_lst_h_fun,			
          RgboxdiaWfpar.rg_dia_ilvlb_stp_h_fun,
          RgboxdiaWfpar.rg_dia_ilvlb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgdia_iparrb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Right-blocked under dia: three bare rules, no call back.
    Step.step_calc_all_fun(RgboxdiaWfpar.rg_dia_ilvrb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaWfpar.rg_dia_ilvrb_false_fun, 
      RgboxdiaWfpar.rg_dia_ilvrb_dis_fun, RgboxdiaWfpar.rg_dia_ilvrb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecRightBlocked)),
        List(
          RgboxdiaWfpar.rg_dia_ilvrb_lst_h_fun,			
          RgboxdiaWfpar.rg_dia_ilvrb_stp_h_fun,
          RgboxdiaWfpar.rg_dia_ilvrb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgdia_nfipar(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
      // nfipar under dia: the box nfipar shape with the RgboxdiaNfpar dia rules; unlike
      // prepare_notlast_rgdia_ipar, its follow-ups are handlers in this object.
      rfun_or2(rfun_or2(
        rfun_seq2(RgboxdiaNfpar.rg_dia_nfilv_blck_1_fun, prepare_notlast_rgdia_iparr),
        rfun_seq2(RgboxdiaNfpar.rg_dia_nfilv_blck_2_fun, prepare_notlast_rgdia_iparl)
      ),
        rfun_seq(List(RgboxdiaNfpar.rg_dia_nfilv_fun, 
          prop_dis_noenv_lem_1_fun(prepare_notlast_rgdia_iparl),
          prop_dis_noenv_lem_2_fun(prepare_notlast_rgdia_iparr)
          ))
        )(x0)
  
    def prepare_notlast_rgdia_nfiparl(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparl under dia: RgboxdiaNfpar left rules, guard rgdiap with PrecLeft.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_dia_nfilvl_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_dia_nfilvl_false_fun, 
      RgboxdiaNfpar.rg_dia_nfilvl_dis_fun, RgboxdiaNfpar.rg_dia_nfilvl_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecLeft)),
        List(
          rfun_seqpost2(RgboxdiaNfpar.rg_dia_nfilvl_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaNfpar.rg_dia_nfilvl_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparl)),
          rfun_post_lazy(RgboxdiaNfpar.rg_dia_nfilvl_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparl)),                   
          RgboxdiaNfpar.rg_dia_nfilvl_stp_h_fun,		
          rfun_seqpost2(RgboxdiaNfpar.rg_dia_nfilvl_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgdia_nfiparr(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparr under dia: RgboxdiaNfpar right rules, guard rgdiap with PrecRight.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_dia_nfilvr_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_dia_nfilvr_false_fun, 
      RgboxdiaNfpar.rg_dia_nfilvr_dis_fun, RgboxdiaNfpar.rg_dia_nfilvr_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecRight)),
        List(
          rfun_seqpost2(RgboxdiaNfpar.rg_dia_nfilvr_lst_h_fun, prepare_notlast),			
          rfun_post_lazy(RgboxdiaNfpar.rg_dia_nfilvr_wstp_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparr)),
          rfun_post_lazy(RgboxdiaNfpar.rg_dia_nfilvr_blck_h_fun, sfun_traverse(PropBasic.prop_con_traverse_fun, prepare_notlast_rgdia_iparr)),                   
          RgboxdiaNfpar.rg_dia_nfilvr_stp_h_fun,		
          rfun_seqpost2(RgboxdiaNfpar.rg_dia_nfilvr_bstp_h_fun, prepare_notlast)
      )
    ))(x0)

  def prepare_notlast_rgdia_nfiparlb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparlb under dia: three bare rules with PrecLeftBlocked.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_dia_nfilvlb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_dia_nfilvlb_false_fun, 
      RgboxdiaNfpar.rg_dia_nfilvlb_dis_fun, RgboxdiaNfpar.rg_dia_nfilvlb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecLeftBlocked)),
        List(
          RgboxdiaNfpar.rg_dia_nfilvlb_lst_h_fun,			
          RgboxdiaNfpar.rg_dia_nfilvlb_stp_h_fun,
          RgboxdiaNfpar.rg_dia_nfilvlb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_rgdia_nfiparrb(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // nfiparrb under dia: three bare rules with PrecRightBlocked.
    Step.step_calc_all_fun(RgboxdiaNfpar.rg_dia_nfilvrb_lem_fun(CalcDnfCnf.tl_calc_dnf_fun), 
      RgboxdiaNfpar.rg_dia_nfilvrb_false_fun, 
      RgboxdiaNfpar.rg_dia_nfilvrb_dis_fun, RgboxdiaNfpar.rg_dia_nfilvrb_ex_fun, 
      rfun_or_testexpr(((f: Expr) => f.rgdiap && f.prog.intparp(true, PrecRightBlocked)),
        List(
          RgboxdiaNfpar.rg_dia_nfilvrb_lst_h_fun,			
          RgboxdiaNfpar.rg_dia_nfilvrb_stp_h_fun,
          RgboxdiaNfpar.rg_dia_nfilvrb_wstp_h_fun
      )
    ))(x0)

  def prepare_notlast_forall_fair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Fair forall, exception table only: the ExcSeqprogs rule, then prepare_notlast. The non-fair
    // version and the RGforall box and dia variants have the same shape.
    rfun_seq2(ExcSeqprogs.excprg_forall_fair_fun, prepare_notlast)(x0)
  
  def prepare_notlast_rgbox_forall_fair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Box fair forall: the RGforall rule, then the full dispatch.
    rfun_seq2(RGforall.excrg_box_forall_fair_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_forall_fair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGforall.excrg_dia_forall_fair_fun, prepare_notlast)(x0)

  def prepare_notlast_forall_nfair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Non-fair forall: ExcSeqprogs.excprg_forall_nfair_fun, then prepare_notlast.
    rfun_seq2(ExcSeqprogs.excprg_forall_nfair_fun, prepare_notlast)(x0)
  
  def prepare_notlast_rgbox_forall_nfair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Box and dia non-fair forall: RGforall rules, each followed by prepare_notlast.
    rfun_seq2(RGforall.excrg_box_forall_nfair_fun, prepare_notlast)(x0)
    
  def prepare_notlast_rgdia_forall_nfair_exc(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(RGforall.excrg_dia_forall_nfair_fun, prepare_notlast)(x0)

    
}
