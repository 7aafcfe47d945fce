/*
 * Rewrites the formula of a Tlstate[Tlseq] step by step, choosing a handler from the formula's
 * hash value. prepare is the entry point. On each call it reads GlobalOptions.tlwithdefinedness
 * and picks the plain table prepare0_hashfun or the exception-aware table prepare0_exc_hashfun. In
 * both cases prepare_atom_fun comes first, and the pair is joined in rfun_or2 with
 * prepare_fma_error_fun, which throws. Nearly every handler is built from rfun_seq2, rfun_seq,
 * rfun_or2 or rfun_seqpost2 and passes prepare, or a sibling handler, back in. The object is
 * therefore one mutually recursive rewriter whose table is chosen again at every nested level.
 */
package kiv.tl

import kiv.util._
import kiv.printer.{Prettyprint}

import OperatorFct._
import HasSteps._
import Prop._
import StrategyFct._
import Assert._
import Step._
import Rgboxdia._
import RgboxdiaWfpar._
import RgboxdiaNfpar._
import TLChoose._
import Seqprogs._
import Parprogs._
import RGif._
import RGchoose._
import RGatomic._
import RGskipabort._
import RGlet._
import RGtrythrow._
import RGwhilepstar._
import RGforall._
import RGasg._
import RGbasic._
import RGcomp._
import ExcRgboxdia._
import CalcDnfCnf._
import ExcCalcDnfCnf._
import PropBasic._
import DL._
import FolBasic._
import TLLet._
import LTL._
import ITL._
import ExcITL._
import ExcSeqprogs._
import TryThrow._

import kiv.expr.{Expr}
import kiv.prog.{PrecLeft,PrecRight,PrecLeftBlocked,PrecRightBlocked}

/**
 * The object has no var fields. The only global setting it reads directly is
 * GlobalOptions.tlwithdefinedness, in prepare; everything else is passed along inside the Tlstate.
 */
object PrepareFma  {

  /**
   * Dispatch table for the plain setting. Each pair links a Hashval constant to the handler for
   * formulas with that hash, and hrfun_or receives the whole list. Most program constructs appear
   * as a vl_, rgb_, rgd_ triple, so a new construct normally needs all three keys. The last,
   * prime, dprime, snx, wnx and none keys map to rfun_skip. The rgd_let key is served by
   * prepare_rgdia_itllet, the same handler as rgd_itllet. Being a val in an object, the table is
   * built once when the object is initialised. Example: a formula hashing to hashval_ev is handled
   * by prepare_ev.
   */
  val prepare0_hashfun  : Tlstate[Tlseq] =>Tlstate[Tlseq]=
    hrfun_or(List ((Hashval.hashval_not, prepare_not),
(Hashval.hashval_con, prepare_con),
(Hashval.hashval_dis, prepare_dis),
(Hashval.hashval_imp, prepare_imp),
(Hashval.hashval_ite, prepare_ite),
(Hashval.hashval_equiv, prepare_equiv),
(Hashval.hashval_all, prepare_all),
(Hashval.hashval_ex, prepare_ex),
(Hashval.hashval_dia, prepare_dia),
(Hashval.hashval_box, prepare_box),
(Hashval.hashval_sdia, prepare_sdia),
(Hashval.hashval_last, rfun_skip),
(Hashval.hashval_prime, rfun_skip),
(Hashval.hashval_dprime, rfun_skip),
(Hashval.hashval_alw, prepare_alw),
(Hashval.hashval_ev, prepare_ev),
(Hashval.hashval_until, prepare_until),
(Hashval.hashval_unless, prepare_unless),
(Hashval.hashval_sustains, prepare_sustains),
(Hashval.hashval_snx, rfun_skip),
(Hashval.hashval_wnx, rfun_skip),
(Hashval.hashval_pall, ctl_pall_calc_dnf_fun),
(Hashval.hashval_pex, ctl_pex_calc_dnf_fun),
(Hashval.hashval_tlprefix, prepare_tlprefix),
(Hashval.hashval_star, prepare_star),
(Hashval.hashval_vl_parasg , prg_assign_dnf_new_fun),
(Hashval.hashval_rgb_parasg , rg_box_assign_fun),
(Hashval.hashval_rgd_parasg , rg_dia_assign_fun),
(Hashval.hashval_vl_comp , itl_comp_calc_dnf_fun),
(Hashval.hashval_rgb_comp ,prepare_rgbox_comp),
(Hashval.hashval_rgd_comp ,prepare_rgdia_comp),
(Hashval.hashval_vl_call, prg_call_calc_dnf_fun),
(Hashval.hashval_rgb_call,prepare_rgbox_call),
(Hashval.hashval_rgd_call ,prepare_rgdia_call),
(Hashval.hashval_vl_if , prepare_if),
(Hashval.hashval_rgb_if ,prepare_rgbox_if),
(Hashval.hashval_rgd_if ,prepare_rgdia_if),
(Hashval.hashval_vl_itlif ,prepare_itlif),
(Hashval.hashval_rgb_itlif , prepare_rgbox_itlif),
(Hashval.hashval_rgd_itlif , prepare_rgdia_itlif),
(Hashval.hashval_vl_let, prepare_let),
(Hashval.hashval_rgb_let ,prepare_rgbox_let),
(Hashval.hashval_rgd_let ,prepare_rgdia_itllet),
(Hashval.hashval_vl_itllet, prepare_itllet),
(Hashval.hashval_rgb_itllet ,prepare_rgbox_itllet),
(Hashval.hashval_rgd_itllet ,prepare_rgdia_itllet),
(Hashval.hashval_vl_skip , prg_skip_dnf_new_fun),
(Hashval.hashval_rgb_skip , prepare_rgbox_skip),
(Hashval.hashval_rgd_skip , prepare_rgdia_skip),
(Hashval.hashval_vl_abort , prg_abort_dnf_new_fun),
(Hashval.hashval_rgb_abort , prepare_rgbox_abort),
(Hashval.hashval_rgd_abort , prepare_rgdia_abort),
(Hashval.hashval_vl_while , prepare_while),
(Hashval.hashval_rgb_while ,prepare_rgbox_while),
(Hashval.hashval_rgd_while ,prepare_rgdia_while),
(Hashval.hashval_vl_itlwhile , prepare_itlwhile),
(Hashval.hashval_rgb_itlwhile , prepare_rgbox_itlwhile),
(Hashval.hashval_rgd_itlwhile , prepare_rgdia_itlwhile),
(Hashval.hashval_vl_por , prepare_por),
(Hashval.hashval_rgb_por,prepare_rgbox_por),
(Hashval.hashval_rgd_por ,prepare_rgdia_por),
(Hashval.hashval_vl_itlpor , prepare_itlpor),
(Hashval.hashval_rgb_itlpor,prepare_rgbox_itlpor),
(Hashval.hashval_rgd_itlpor ,prepare_rgdia_itlpor),
(Hashval.hashval_vl_choose , prepare_choose),
(Hashval.hashval_rgb_choose ,prepare_rgbox_choose),
(Hashval.hashval_rgd_choose ,prepare_rgdia_choose),
(Hashval.hashval_vl_fullchoose , prepare_fullchoose),
(Hashval.hashval_rgb_fullchoose , prepare_rgbox_fullchoose),
(Hashval.hashval_rgd_fullchoose , prepare_rgdia_fullchoose),
(Hashval.hashval_vl_itlchoose , prepare_itlchoose),
(Hashval.hashval_rgb_itlchoose, prepare_rgbox_itlchoose),
(Hashval.hashval_rgd_itlchoose, prepare_rgdia_itlchoose),
(Hashval.hashval_vl_fullitlchoose , prepare_fullitlchoose),
(Hashval.hashval_rgb_fullitlchoose , prepare_rgbox_fullitlchoose),
(Hashval.hashval_rgd_fullitlchoose , prepare_rgdia_fullitlchoose),
(Hashval.hashval_vl_pstar , prepare_pstar),
(Hashval.hashval_rgb_pstar , prepare_rgbox_pstar),
(Hashval.hashval_rgd_pstar , prepare_rgdia_pstar),
(Hashval.hashval_vl_atomic, prepare_atomic),
(Hashval.hashval_rgb_atomic, prepare_rgbox_atomic),
(Hashval.hashval_rgd_atomic, prepare_rgdia_atomic),
(Hashval.hashval_vl_pblocked, prg_pblocked_dnf_new_fun),
(Hashval.hashval_rgb_pblocked ,prepare_rgbox_pblocked),
(Hashval.hashval_rgd_pblocked ,prepare_rgdia_pblocked),
(Hashval.hashval_vl_ipar , par_ilv_calc_dnf_fun),
(Hashval.hashval_rgb_ipar , prepare_rgbox_ipar),
(Hashval.hashval_rgd_ipar , prepare_rgdia_ipar),
(Hashval.hashval_vl_iparl , par_ilvl_calc_dnf_fun),
(Hashval.hashval_rgb_iparl , prepare_rgbox_iparl),
(Hashval.hashval_rgd_iparl , prepare_rgdia_iparl),
(Hashval.hashval_vl_iparr , par_ilvr_calc_dnf_fun),
(Hashval.hashval_rgb_iparr , prepare_rgbox_iparr),
(Hashval.hashval_rgd_iparr , prepare_rgdia_iparr),
(Hashval.hashval_vl_iparlb , par_ilvlb_calc_dnf_fun),
(Hashval.hashval_rgb_iparlb , prepare_rgbox_iparlb),
(Hashval.hashval_rgd_iparlb , prepare_rgdia_iparlb),
(Hashval.hashval_vl_iparrb , par_ilvrb_calc_dnf_fun),
(Hashval.hashval_rgb_iparrb , prepare_rgbox_iparrb),
(Hashval.hashval_rgd_iparrb , prepare_rgdia_iparrb),
(Hashval.hashval_vl_nfipar , nfpar_nfilv_calc_dnf_fun),
(Hashval.hashval_rgb_nfipar , prepare_rgbox_nfipar),
(Hashval.hashval_rgd_nfipar , prepare_rgdia_nfipar),
(Hashval.hashval_vl_nfiparl , nfpar_nfilvl_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparl , prepare_rgbox_nfiparl),
(Hashval.hashval_rgd_nfiparl , prepare_rgdia_nfiparl),
(Hashval.hashval_vl_nfiparr , nfpar_nfilvr_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparr , prepare_rgbox_nfiparr),
(Hashval.hashval_rgd_nfiparr , prepare_rgdia_nfiparr),
(Hashval.hashval_vl_nfiparlb , nfpar_nfilvlb_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparlb , prepare_rgbox_nfiparlb),
(Hashval.hashval_rgd_nfiparlb , prepare_rgdia_nfiparlb),
(Hashval.hashval_vl_nfiparrb , nfpar_nfilvrb_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparrb , prepare_rgbox_nfiparrb),
(Hashval.hashval_rgd_nfiparrb , prepare_rgdia_nfiparrb),
(Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun,prepare)),
(Hashval.hashval_rgb_exprprog,prepare_rgbox_progexpr),
(Hashval.hashval_rgd_exprprog, prepare_rgdia_progexpr),
(Hashval.hashval_vl_await, par_await_dnf_new_fun),
(Hashval.hashval_rgb_await, prepare_rgbox_await),
(Hashval.hashval_rgd_await, prepare_rgdia_await),
(Hashval.hashval_none, rfun_skip)))

  /**
   * Same shape as prepare0_hashfun, but for the definedness setting, and most program handlers are
   * their _exc variants. It adds keys the plain table lacks: lastexc (skipped), throw, try,
   * forall_fair, forall_nfair, annotated and labeled, and the labeled keys reuse the annotated
   * handlers. Some entries are shared with the plain table: the propositional, first-order and
   * temporal operators except star, exprprog, every interleaving key from ipar to nfiparrb, and
   * the rgb_/rgd_ entries of itlchoose and fullitlchoose.
   */
  val prepare0_exc_hashfun  : Tlstate[Tlseq] =>Tlstate[Tlseq]=
    hrfun_or(List ((Hashval.hashval_not, prepare_not),
(Hashval.hashval_con, prepare_con),
(Hashval.hashval_dis, prepare_dis),
(Hashval.hashval_imp, prepare_imp),
(Hashval.hashval_ite, prepare_ite),
(Hashval.hashval_equiv, prepare_equiv),
(Hashval.hashval_all, prepare_all),
(Hashval.hashval_ex, prepare_ex),
(Hashval.hashval_dia, prepare_dia),
(Hashval.hashval_box, prepare_box),
(Hashval.hashval_sdia, prepare_sdia),
(Hashval.hashval_last, rfun_skip),
(Hashval.hashval_lastexc, rfun_skip),
(Hashval.hashval_prime, rfun_skip),
(Hashval.hashval_dprime, rfun_skip),
(Hashval.hashval_alw, prepare_alw),
(Hashval.hashval_ev, prepare_ev),
(Hashval.hashval_until, prepare_until),
(Hashval.hashval_unless, prepare_unless),
(Hashval.hashval_sustains, prepare_sustains),
(Hashval.hashval_snx, rfun_skip),
(Hashval.hashval_wnx, rfun_skip),
(Hashval.hashval_pall, ctl_pall_calc_dnf_fun),
(Hashval.hashval_pex, ctl_pex_calc_dnf_fun),
(Hashval.hashval_tlprefix, prepare_tlprefix),
(Hashval.hashval_star, prepare_star_exc),
(Hashval.hashval_vl_parasg , excprg_assign_dnf_new_fun),
(Hashval.hashval_rgb_parasg , excrg_box_assign_fun),
(Hashval.hashval_rgd_parasg , excrg_dia_assign_fun),
(Hashval.hashval_vl_comp , excitl_comp_calc_dnf_fun),
(Hashval.hashval_rgb_comp ,prepare_rgbox_comp_exc),
(Hashval.hashval_rgd_comp ,prepare_rgdia_comp_exc),
(Hashval.hashval_vl_if , prepare_if_exc),
(Hashval.hashval_rgb_if ,prepare_rgbox_if_exc),
(Hashval.hashval_rgd_if ,prepare_rgdia_if_exc),
(Hashval.hashval_vl_itlif ,prepare_itlif_exc),
(Hashval.hashval_rgb_itlif , prepare_rgbox_itlif_exc),
(Hashval.hashval_rgd_itlif , prepare_rgdia_itlif_exc),
(Hashval.hashval_vl_call, excprg_call_calc_dnf_fun),
(Hashval.hashval_rgb_call,prepare_rgbox_call_exc),
(Hashval.hashval_rgd_call ,prepare_rgdia_call_exc),
(Hashval.hashval_vl_let, prepare_let_exc),
(Hashval.hashval_rgb_let ,prepare_rgbox_let_exc),
(Hashval.hashval_rgd_let ,prepare_rgdia_itllet_exc),
(Hashval.hashval_vl_itllet, prepare_itllet_exc),
(Hashval.hashval_rgb_itllet ,prepare_rgbox_itllet_exc),
(Hashval.hashval_rgd_itllet ,prepare_rgdia_itllet_exc),
(Hashval.hashval_vl_skip , excprg_skip_dnf_new_fun),
(Hashval.hashval_rgb_skip , prepare_rgbox_skip_exc),
(Hashval.hashval_rgd_skip , prepare_rgdia_skip_exc),
(Hashval.hashval_vl_abort , excprg_abort_dnf_new_fun),
(Hashval.hashval_rgb_abort , prepare_rgbox_abort_exc),
(Hashval.hashval_rgd_abort , prepare_rgdia_abort_exc),
(Hashval.hashval_vl_while , prepare_while_exc),
(Hashval.hashval_rgb_while ,prepare_rgbox_while_exc),
(Hashval.hashval_rgd_while ,prepare_rgdia_while_exc),
(Hashval.hashval_vl_itlwhile , prepare_itlwhile_exc),
(Hashval.hashval_rgb_itlwhile , prepare_rgbox_itlwhile_exc),
(Hashval.hashval_rgd_itlwhile , prepare_rgdia_itlwhile_exc),
(Hashval.hashval_vl_por , prepare_por_exc),
(Hashval.hashval_rgb_por,prepare_rgbox_por_exc),
(Hashval.hashval_rgd_por ,prepare_rgdia_por_exc),
(Hashval.hashval_vl_itlpor , prepare_itlpor_exc),
(Hashval.hashval_rgb_itlpor,prepare_rgbox_itlpor_exc),
(Hashval.hashval_rgd_itlpor ,prepare_rgdia_itlpor_exc),
(Hashval.hashval_vl_choose , prepare_choose_exc),
(Hashval.hashval_rgb_choose ,prepare_rgbox_choose_exc),
(Hashval.hashval_rgd_choose ,prepare_rgdia_choose_exc),
(Hashval.hashval_vl_fullchoose , prepare_fullchoose_exc),
(Hashval.hashval_rgb_fullchoose , prepare_rgbox_fullchoose_exc),
(Hashval.hashval_rgd_fullchoose , prepare_rgdia_fullchoose_exc),
(Hashval.hashval_vl_itlchoose , prepare_itlchoose_exc),
(Hashval.hashval_rgb_itlchoose, prepare_rgbox_itlchoose),
(Hashval.hashval_rgd_itlchoose, prepare_rgdia_itlchoose),
(Hashval.hashval_vl_fullitlchoose , prepare_fullitlchoose_exc),
(Hashval.hashval_rgb_fullitlchoose , prepare_rgbox_fullitlchoose),
(Hashval.hashval_rgd_fullitlchoose , prepare_rgdia_fullitlchoose),
(Hashval.hashval_vl_pstar , prepare_pstar_exc),
(Hashval.hashval_rgb_pstar , prepare_rgbox_pstar_exc),
(Hashval.hashval_rgd_pstar , prepare_rgdia_pstar_exc),
(Hashval.hashval_vl_pblocked, excprg_pblocked_dnf_new_fun),
(Hashval.hashval_rgb_pblocked ,prepare_rgbox_pblocked_exc),
(Hashval.hashval_rgd_pblocked ,prepare_rgdia_pblocked_exc),
(Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun,prepare)),
(Hashval.hashval_rgb_exprprog,prepare_rgbox_progexpr),
(Hashval.hashval_rgd_exprprog, prepare_rgdia_progexpr),
(Hashval.hashval_vl_throw , excprg_throw_fun),
(Hashval.hashval_rgb_throw , prepare_rgbox_throw_exc),
(Hashval.hashval_rgd_throw , prepare_rgdia_throw_exc),
(Hashval.hashval_vl_try , excitl_try_calc_dnf_fun),
(Hashval.hashval_rgb_try , prepare_rgbox_try_exc),
(Hashval.hashval_rgd_try , prepare_rgdia_try_exc),
(Hashval.hashval_vl_forall_fair , prepare_forall_fair_exc),
(Hashval.hashval_rgb_forall_fair , prepare_rgbox_forall_fair_exc),
(Hashval.hashval_rgd_forall_fair , prepare_rgdia_forall_fair_exc),
(Hashval.hashval_vl_forall_nfair , prepare_forall_nfair_exc),
(Hashval.hashval_rgb_forall_nfair , prepare_rgbox_forall_nfair_exc),
(Hashval.hashval_rgd_forall_nfair , prepare_rgdia_forall_nfair_exc),
(Hashval.hashval_vl_atomic, prepare_atomic_exc),
(Hashval.hashval_rgb_atomic, prepare_rgbox_atomic_exc),
(Hashval.hashval_rgd_atomic, prepare_rgdia_atomic_exc),
(Hashval.hashval_vl_ipar , par_ilv_calc_dnf_fun),
(Hashval.hashval_rgb_ipar , prepare_rgbox_ipar),
(Hashval.hashval_rgd_ipar , prepare_rgdia_ipar),
(Hashval.hashval_vl_iparl , par_ilvl_calc_dnf_fun),
(Hashval.hashval_rgb_iparl , prepare_rgbox_iparl),
(Hashval.hashval_rgd_iparl , prepare_rgdia_iparl),
(Hashval.hashval_vl_iparr , par_ilvr_calc_dnf_fun),
(Hashval.hashval_rgb_iparr , prepare_rgbox_iparr),
(Hashval.hashval_rgd_iparr , prepare_rgdia_iparr),
(Hashval.hashval_vl_iparlb , par_ilvlb_calc_dnf_fun),
(Hashval.hashval_rgb_iparlb , prepare_rgbox_iparlb),
(Hashval.hashval_rgd_iparlb , prepare_rgdia_iparlb),
(Hashval.hashval_vl_iparrb , par_ilvrb_calc_dnf_fun),
(Hashval.hashval_rgb_iparrb , prepare_rgbox_iparrb),
(Hashval.hashval_rgd_iparrb , prepare_rgdia_iparrb),
(Hashval.hashval_vl_nfipar , nfpar_nfilv_calc_dnf_fun),
(Hashval.hashval_rgb_nfipar , prepare_rgbox_nfipar),
(Hashval.hashval_rgd_nfipar , prepare_rgdia_nfipar),
(Hashval.hashval_vl_nfiparl , nfpar_nfilvl_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparl , prepare_rgbox_nfiparl),
(Hashval.hashval_rgd_nfiparl , prepare_rgdia_nfiparl),
(Hashval.hashval_vl_nfiparr , nfpar_nfilvr_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparr , prepare_rgbox_nfiparr),
(Hashval.hashval_rgd_nfiparr , prepare_rgdia_nfiparr),
(Hashval.hashval_vl_nfiparlb , nfpar_nfilvlb_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparlb , prepare_rgbox_nfiparlb),
(Hashval.hashval_rgd_nfiparlb , prepare_rgdia_nfiparlb),
(Hashval.hashval_vl_nfiparrb , nfpar_nfilvrb_calc_dnf_fun),
(Hashval.hashval_rgb_nfiparrb , prepare_rgbox_nfiparrb),
(Hashval.hashval_rgd_nfiparrb , prepare_rgdia_nfiparrb),
(Hashval.hashval_vl_await, prepare_await_exc),
(Hashval.hashval_rgb_await, prepare_rgbox_await_exc),
(Hashval.hashval_rgd_await, prepare_rgdia_await_exc),
(Hashval.hashval_vl_annotated, prepare_annotated_exc),
(Hashval.hashval_rgb_annotated, prepare_rgbox_annotated_exc),
(Hashval.hashval_rgd_annotated, prepare_rgdia_annotated_exc),
(Hashval.hashval_vl_labeled, prepare_annotated_exc),
(Hashval.hashval_rgb_labeled, prepare_rgbox_annotated_exc),
(Hashval.hashval_rgd_labeled, prepare_rgdia_annotated_exc),
(Hashval.hashval_none, rfun_skip)))

  /**
   * Never returns normally. It always throws a Typeerror whose single message is "Could not
   * prepare " followed by the pretty-printed tlseq_expr of the state's st_obj. In prepare it is
   * the second alternative handed to rfun_or2, behind the chosen table-driven function.
   */
  def prepare_fma_error_fun (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    throw Typeerror(List ("Could not prepare " ++ Prettyprint.xpp (x0.st_obj.tlseq_expr) ))

  /**
   * Entry point and recursion target for nearly every handler here. The choice between
   * prepare0_exc and prepare0 is made on each call, not once, so nested parts reached through
   * recursive prepare calls follow the option's value at that moment. Example with the option
   * true: a formula hashing to hashval_vl_try goes prepare, prepare0_exc, prepare0_exc_hashfun,
   * excitl_try_calc_dnf_fun; the plain table has no try key at all.
   */
  def prepare(tlst:Tlstate[Tlseq]) : Tlstate[Tlseq]=
      if(GlobalOptions.tlwithdefinedness)
        rfun_or2(prepare0_exc,prepare_fma_error_fun)(tlst)
      else
        rfun_or2(prepare0,prepare_fma_error_fun)(tlst)

  /**
   * prepare_atom_fun is the first alternative of rfun_or2 and the hash table the second, so the
   * atom handler is listed ahead of every table entry.
   */
  def prepare0 (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]=
    rfun_or2(prepare_atom_fun, prepare0_hashfun)(x0)

  /**
   * Exception-aware counterpart of prepare0: the same prepare_atom_fun alternative comes first,
   * then prepare0_exc_hashfun.
   */
  def prepare0_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]=
    rfun_or2(prepare_atom_fun, prepare0_exc_hashfun)(x0)

  /**
   * prop_not_lem_fun receives prepare as the function to apply, so work on the negated part is
   * done by a recursive prepare call and dispatched through the table again.
   */
  def prepare_not (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
     prop_not_lem_fun(prepare)(x0)

  /**
   * Two steps chained by rfun_seq2: the conjunction lem_1 wrapper applies prepare, then the lem_2
   * wrapper does. Swapping them changes the order in which the two positions are rewritten.
   * Example: with the option false, a formula hashing to hashval_con goes prepare, prepare0,
   * prepare0_hashfun, prepare_con; whatever the wrappers hand to prepare is dispatched again, so a
   * nested implication reaches prepare_imp.
   */
  def prepare_con (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prop_con_noenv_lem_1_fun(prepare), prop_con_noenv_lem_2_fun(prepare))(x0)

  /**
   * Same lem_1-then-lem_2 pattern as prepare_con, using the disjunction wrappers.
   */
  def prepare_dis (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prop_dis_noenv_lem_1_fun(prepare), prop_dis_noenv_lem_2_fun(prepare))(x0)

  /**
   * Same two-step pattern with the implication wrappers.
   */
  def prepare_imp (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prop_imp_noenv_lem_1_fun(prepare), prop_imp_noenv_lem_2_fun(prepare))(x0)

  /**
   * If-then-else has three positions, lem_1, lem_2 and lem_3, each given prepare. The rfun_seq2
   * calls are nested to the right, so the steps run in that order.
   */
  def prepare_ite (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prop_ite_lem_1_fun(prepare), rfun_seq2(prop_ite_lem_2_fun(prepare),
      prop_ite_lem_3_fun(prepare)))(x0)

  /**
   * Same two-step pattern with the equivalence wrappers.
   */
  def prepare_equiv (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prop_equiv_noenv_lem_1_fun(prepare), prop_equiv_noenv_lem_2_fun(prepare))(x0)

  /**
   * fol_all_lem_fun wraps prepare, so the quantified body is dispatched again through the table.
   */
  def prepare_all (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =  fol_all_lem_fun(prepare)(x0)

  /**
   * fol_ex_lem_fun wraps prepare. The let and itllet handlers call this method directly after
   * their first rewrite step.
   */
  def prepare_ex (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =  fol_ex_lem_fun(prepare)(x0)

  /**
   * dl_box_split_fun runs first and prepare is applied to its result. prepare_dia and prepare_sdia
   * below follow the same split-then-prepare pattern with their own split step.
   */
  def prepare_box (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(dl_box_split_fun,prepare)(x0)

  def prepare_dia (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(dl_dia_split_fun, prepare)(x0)

  def prepare_sdia (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(dl_sdia_split_fun, prepare)(x0)

  /**
   * Two alternatives under rfun_or2. The first is ltl_alwev_fun, then prepare inside a disjunction
   * lem_1 wrapper nested in a conjunction lem_1 wrapper. The second is ltl_alw_fun, then prepare
   * under a single conjunction lem_1 wrapper. The alwev branch is listed first, so it is offered
   * the state before the plain alw branch.
   */
  def prepare_alw (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_or2(rfun_seq2(ltl_alwev_fun,prop_con_noenv_lem_1_fun(prop_dis_noenv_lem_1_fun(prepare))),
      rfun_seq2(ltl_alw_fun, prop_con_noenv_lem_1_fun(prepare)))(x0)

  /**
   * ltl_ev_fun, then prepare inside the disjunction lem_1 wrapper. No lem_2 step follows here,
   * unlike prepare_until.
   */
  def prepare_ev (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =  rfun_seq2(ltl_ev_fun,prop_dis_noenv_lem_1_fun(prepare))(x0)

  /**
   * Three steps in a list: ltl_untl_fun; prepare on disjunction position 1; then prepare on
   * conjunction position 1 nested inside disjunction position 2.
   */
  def prepare_until (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
     rfun_seq(List (ltl_untl_fun,prop_dis_noenv_lem_1_fun(prepare),
       prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prepare))))(x0)

  /**
   * The first alternative is ltl_relyguar2_fun, or ltl_relyguar_fun as the inner rfun_or2's second
   * choice. Then comes prepare on conjunction position 1, then prepare on disjunction position 1
   * nested in conjunction position 2. The second alternative is ltl_unls_fun followed by the same
   * steps as prepare_until. The wrapper nesting is mirrored between the two: conjunction outside
   * in the first alternative, disjunction outside in the second.
   */
  def prepare_unless (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_or2( rfun_seq(List(rfun_or2(ltl_relyguar2_fun, ltl_relyguar_fun),
      prop_con_noenv_lem_1_fun(prepare),
      prop_con_noenv_lem_2_fun(prop_dis_noenv_lem_1_fun(prepare)))),
      rfun_seq(List(ltl_unls_fun,prop_dis_noenv_lem_1_fun(prepare),
        prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prepare)))))(x0)

  /**
   * ltl_sus_fun, then prepare on conjunction position 1, then prepare under an implication lem_1
   * wrapper inside conjunction position 2.
   */
  def prepare_sustains (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(ltl_sus_fun,
      prop_con_noenv_lem_1_fun(prepare),
      prop_con_noenv_lem_2_fun(prop_imp_noenv_lem_1_fun(prepare))))(x0)

  /**
   * The output of itl_prfx_to_ite_fun is handled by the three if-then-else wrappers. Order
   * matters: lem_3 runs first and is given itl_prfx_calc_dnf_notpsi_fun rather than prepare; only
   * then do lem_1 and lem_2 run with prepare.
   */
  def prepare_tlprefix (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(itl_prfx_to_ite_fun, prop_ite_lem_3_fun(itl_prfx_calc_dnf_notpsi_fun),
      prop_ite_lem_1_fun(prepare), prop_ite_lem_2_fun(prepare)))(x0)

  /**
   * prg_star_fun, then the disjunction lem_1 wrapper with itl_comp_calc_dnf_fun instead of
   * prepare, so that position bypasses the hash dispatch. prepare_star_exc and both pstar handlers
   * below keep this shape and change only the first step. All four use itl_comp_calc_dnf_fun,
   * including the two _exc forms.
   */
  def prepare_star (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prg_star_fun ,prop_dis_noenv_lem_1_fun(itl_comp_calc_dnf_fun))(x0)

  /**
   * Exception form of prepare_star; only the first step differs (excprg_star_fun).
   */
  def prepare_star_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_star_fun ,prop_dis_noenv_lem_1_fun(itl_comp_calc_dnf_fun))(x0)

  /**
   * Same shape as prepare_star with prg_pstar_fun first.
   */
  def prepare_pstar (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prg_pstar_fun ,prop_dis_noenv_lem_1_fun(itl_comp_calc_dnf_fun))(x0)

  /**
   * Same shape with excprg_pstar_fun first; the follow-up is still itl_comp_calc_dnf_fun.
   */
  def prepare_pstar_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_pstar_fun ,prop_dis_noenv_lem_1_fun(itl_comp_calc_dnf_fun))(x0)

  /**
   * prg_if_fun, then four steps, one for each pairing of disjunction position 1 or 2 with
   * conjunction position 1 or 2. Only the disjunction-2/conjunction-1 step puts prop_not_lem_fun
   * in front of prepare. The same five-step layout is repeated in prepare_itlif, prepare_while and
   * prepare_itlif_exc.
   */
  def prepare_if (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_if_fun, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))) )(x0)

  /**
   * Unlike prepare_if, the four follow-up steps are grouped into one rfun_seq and handed as a
   * whole to excprg_enter_exception_dis_fun, after excprg_if_fun. The same wrapping appears in
   * prepare_while_exc, prepare_itlwhile_exc, the let and itllet _exc forms and prepare_await_exc.
   */
  def prepare_if_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_if_fun, excprg_enter_exception_dis_fun(rfun_seq(List(prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare)) ))))(x0)

  /**
   * Same five-step layout as prepare_if, with prg_itlif_fun as the first step.
   */
  def prepare_itlif (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_itlif_fun, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))) )(x0)

  /**
   * Only the first step changes to excprg_itlif_fun. The follow-ups are not wrapped in
   * excprg_enter_exception_dis_fun, unlike prepare_if_exc.
   */
  def prepare_itlif_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(excprg_itlif_fun, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))) )(x0)

  /**
   * Same five-step layout as prepare_if, with prg_whl_fun first.
   */
  def prepare_while (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_whl_fun, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))) )(x0)

  /**
   * Mirrors prepare_if_exc, with excprg_whl_fun as the first step.
   */
  def prepare_while_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_whl_fun, excprg_enter_exception_dis_fun(rfun_seq(List(prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare)),
      prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare)),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare)) ))))(x0)

  /**
   * prg_itlwhl_fun, then prepare on conjunction position 1 and itl_comp_calc_dnf_fun, not prepare,
   * on conjunction position 2.
   */
  def prepare_itlwhile (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_itlwhl_fun, prop_con_noenv_lem_1_fun(prepare),
      prop_con_noenv_lem_2_fun(itl_comp_calc_dnf_fun) ))(x0)

  /**
   * The two conjunction steps are wrapped together by excprg_enter_exception_dis_fun. Position 2
   * uses excitl_comp_calc_dnf_fun rather than itl_comp_calc_dnf_fun.
   */
  def prepare_itlwhile_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_itlwhl_fun, excprg_enter_exception_dis_fun(rfun_seq2(prop_con_noenv_lem_1_fun(prepare),
      prop_con_noenv_lem_2_fun(excitl_comp_calc_dnf_fun))))(x0)

  /**
   * prg_itllet_fun, then prepare_ex instead of prepare, so the rewritten formula goes straight to
   * the existential handler without going through the hash table.
   */
  def prepare_itllet (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prg_itllet_fun, prepare_ex)(x0)

  /**
   * excprg_itllet_dnf_fun, then prepare_ex wrapped in excprg_enter_exception_dis_fun.
   */
  def prepare_itllet_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_itllet_dnf_fun, excprg_enter_exception_dis_fun(prepare_ex))(x0)

  /**
   * Same shape as prepare_itllet, with prg_let_fun as the first step.
   */
  def prepare_let (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(prg_let_fun, prepare_ex)(x0)

  /**
   * excprg_let_fun, then prepare_ex wrapped in excprg_enter_exception_dis_fun, as in
   * prepare_itllet_exc.
   */
  def prepare_let_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_let_fun, excprg_enter_exception_dis_fun(prepare_ex))(x0)

  /**
   * rfun_seqpost2, not rfun_seq2, joins prg_atomic_fun and prepare. The atomic, rg pstar, rg await
   * and annotated handlers use the same combinator.
   */
  def prepare_atomic(x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seqpost2(prg_atomic_fun, prepare)(x0)

  /**
   * Exception form; only the first step changes to excprg_atomic_fun.
   */
  def prepare_atomic_exc(x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seqpost2(excprg_atomic_fun,prepare)(x0)

  /**
   * prg_itlchs_fun, then three steps. Disjunction position 1 goes to prepare. Conjunction position
   * 1 inside disjunction position 2 goes to prepare under prop_not_lem_fun. Conjunction position 2
   * there goes to prg_abort_dnf_new_fun instead of prepare. prepare_choose has the same layout.
   */
  def prepare_itlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_itlchs_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun( prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prg_abort_dnf_new_fun))))(x0)

  /**
   * In the exception forms of the whole choose family, prop_dis_traverse_fun hands the disjunction
   * to prepare, instead of addressing lem_1 and lem_2 positions one by one.
   */
  def prepare_itlchoose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_itlchs_fun,prop_dis_traverse_fun(prepare))(x0)

  /**
   * Same layout as prepare_itlchoose, with prg_chs_fun first.
   */
  def prepare_choose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_chs_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun( prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prg_abort_dnf_new_fun))))(x0)

  /**
   * Same traverse-based shape as prepare_itlchoose_exc, with excprg_chs_fun first.
   */
  def prepare_choose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_chs_fun,prop_dis_traverse_fun(prepare))(x0)

  /**
   * Differs from prepare_itlchoose only in the last step, where prepare replaces
   * prg_abort_dnf_new_fun.
   */
  def prepare_fullitlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_fullitlchs_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun( prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))))(x0)

  /**
   * Same traverse-based shape, with excprg_fullitlchs_fun first.
   */
  def prepare_fullitlchoose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_fullitlchs_fun,prop_dis_traverse_fun(prepare))(x0)

  /**
   * Same layout as prepare_fullitlchoose, with prg_fullchs_fun first.
   */
  def prepare_fullchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_fullchs_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun( prop_not_lem_fun(prepare))),
      prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare))))(x0)

  /**
   * Same traverse-based shape, with excprg_fullchs_fun first.
   */
  def prepare_fullchoose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq2(excprg_fullchs_fun,prop_dis_traverse_fun(prepare))(x0)

  /**
   * prg_itlpor_fun, then prepare on each of the two disjunction positions in order. prepare_por
   * and all rgbox/rgdia por handlers use this three-step list.
   */
  def prepare_itlpor (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  /**
   * Same as prepare_itlpor, with excprg_itlpor_fun first.
   */
  def prepare_itlpor_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(excprg_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  /**
   * Same three-step list, with prg_por_fun first.
   */
  def prepare_por (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(prg_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  /**
   * Same three-step list, with excprg_por_fun first.
   */
  def prepare_por_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq]  =
    rfun_seq(List(excprg_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  ////////////////////////////////
  //rgboxdia programs

  def prepare_rgbox_if (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_if_fun followed by prepare. The _exc forms of these single-step rely-guarantee
    // handlers swap only the first function and keep prepare as the follow-up, so the chosen table
    // is still decided inside prepare.
    rfun_seq2(rg_box_if_fun, prepare)(x0)

  def prepare_rgbox_if_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception form; excrg_box_if_fun then prepare.
    rfun_seq2(excrg_box_if_fun, prepare)(x0)

  def prepare_rgdia_if (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond form; rg_dia_if_fun then prepare.
    rfun_seq2(rg_dia_if_fun, prepare)(x0)

  def prepare_rgdia_if_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_if_fun then prepare.
    rfun_seq2(excrg_dia_if_fun, prepare)(x0)

  def prepare_rgbox_itlif (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_itlif_fun then prepare.
    rfun_seq2(rg_box_itlif_fun, prepare)(x0)

  def prepare_rgbox_itlif_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_itlif_fun then prepare.
    rfun_seq2(excrg_box_itlif_fun, prepare)(x0)

  def prepare_rgbox_atomic (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // prg_rgbox_atomic_fun joined to prepare with rfun_seqpost2, as in prepare_atomic.
    rfun_seqpost2(prg_rgbox_atomic_fun, prepare)(x0)

  def prepare_rgbox_atomic_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_rgbox_atomic_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excprg_rgbox_atomic_fun, prepare)(x0)

  def prepare_rgdia_atomic (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // prg_rgdia_atomic_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(prg_rgdia_atomic_fun, prepare)(x0)

  def prepare_rgdia_atomic_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_rgdia_atomic_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excprg_rgdia_atomic_fun, prepare)(x0)

  def prepare_rgdia_itlif (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_itlif_fun then prepare.
    rfun_seq2(rg_dia_itlif_fun, prepare)(x0)

  def prepare_rgdia_itlif_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_itlif_fun then prepare.
    rfun_seq2(excrg_dia_itlif_fun, prepare)(x0)

  def prepare_rgbox_while (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_whl_fun then prepare. Unlike prepare_while, no disjunction or conjunction wrappers
    // are used here.
    rfun_seq2(rg_box_whl_fun, prepare)(x0)

  def prepare_rgbox_while_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_whl_fun then prepare.
    rfun_seq2(excrg_box_whl_fun, prepare)(x0)

  def prepare_rgdia_while (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_whl_fun then prepare.
    rfun_seq2(rg_dia_whl_fun, prepare)(x0)

  def prepare_rgdia_while_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_whl_fun then prepare.
    rfun_seq2(excrg_dia_whl_fun, prepare)(x0)

  def prepare_rgbox_itlwhile (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_itlwhl_fun then prepare.
    rfun_seq2(rg_box_itlwhl_fun, prepare)(x0)

  def prepare_rgbox_itlwhile_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_itlwhl_fun then prepare.
    rfun_seq2(excrg_box_itlwhl_fun, prepare)(x0)

  def prepare_rgdia_itlwhile (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_itlwhl_fun then prepare.
    rfun_seq2(rg_dia_itlwhl_fun, prepare)(x0)

  def prepare_rgdia_itlwhile_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_itlwhl_fun then prepare.
    rfun_seq2(excrg_dia_itlwhl_fun, prepare)(x0)

  def prepare_rgbox_call (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Both prepare_rgbox_call and prepare_rgdia_call use prg_call_fun(true), so the first step
    // takes the same argument for box and diamond formulas. The Boolean is true in all four
    // rely-guarantee call handlers.
    rfun_seq2(prg_call_fun(true), prepare)(x0)

  def prepare_rgbox_call_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_call_fun(true) then prepare; prepare_rgdia_call_exc uses the same first step.
    rfun_seq2(excprg_call_fun(true), prepare)(x0)

  def prepare_rgdia_call (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same first step as prepare_rgbox_call.
    rfun_seq2(prg_call_fun(true), prepare)(x0)

  def prepare_rgdia_call_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same first step as prepare_rgbox_call_exc.
    rfun_seq2(excprg_call_fun(true), prepare)(x0)

  def prepare_rgbox_itllet (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_itllet_fun then prepare. Unlike prepare_itllet, the follow-up is the full prepare,
    // not prepare_ex.
    rfun_seq2(rg_box_itllet_fun, prepare)(x0)

  def prepare_rgbox_itllet_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_itllet_fun then prepare.
    rfun_seq2(excrg_box_itllet_fun, prepare)(x0)

  def prepare_rgbox_let (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_let_fun then prepare.
    rfun_seq2(rg_box_let_fun, prepare)(x0)

  def prepare_rgbox_let_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_let_fun then prepare.
    rfun_seq2(excrg_box_let_fun, prepare)(x0)

  def prepare_rgdia_itllet (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_itllet_fun then prepare. Both the rgd_itllet and rgd_let keys of the plain table
    // point here.
    rfun_seq2(rg_dia_itllet_fun, prepare)(x0)

  def prepare_rgdia_itllet_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_itllet_fun then prepare. The exception table routes both rgd_itllet and rgd_let
    // here.
    rfun_seq2(excrg_dia_itllet_fun, prepare)(x0)

  def prepare_rgdia_let (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_let_fun then prepare.
    rfun_seq2(rg_dia_let_fun, prepare)(x0)

  def prepare_rgdia_let_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_let_fun then prepare.
    rfun_seq2(excrg_dia_let_fun, prepare)(x0)

  def prepare_rgbox_itlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_itlchs_fun then prepare. Both tables use this handler for rgb_itlchoose.
    rfun_seq2(rg_box_itlchs_fun, prepare)(x0)

  def prepare_rgdia_itlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_itlchs_fun then prepare. Both tables use it for rgd_itlchoose.
    rfun_seq2(rg_dia_itlchs_fun, prepare)(x0)

  def prepare_rgbox_fullitlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_fullitlchs_fun then prepare. Both tables use it.
    rfun_seq2(rg_box_fullitlchs_fun, prepare)(x0)

  def prepare_rgdia_fullitlchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_fullitlchs_fun then prepare. Both tables use it.
    rfun_seq2(rg_dia_fullitlchs_fun, prepare)(x0)

  def prepare_rgbox_choose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_chs_fun then prepare.
    rfun_seq2(rg_box_chs_fun, prepare)(x0)

  def prepare_rgbox_choose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_chs_fun then prepare.
    rfun_seq2(excrg_box_chs_fun, prepare)(x0)

  def prepare_rgdia_choose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_chs_fun then prepare.
    rfun_seq2(rg_dia_chs_fun, prepare)(x0)

  def prepare_rgdia_choose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_chs_fun then prepare.
    rfun_seq2(excrg_dia_chs_fun, prepare)(x0)

  def prepare_rgbox_fullchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_fullchs_fun then prepare.
    rfun_seq2(rg_box_fullchs_fun, prepare)(x0)

  def prepare_rgbox_fullchoose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_fullchs_fun then prepare.
    rfun_seq2(excrg_box_fullchs_fun, prepare)(x0)

  def prepare_rgdia_fullchoose (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_fullchs_fun then prepare.
    rfun_seq2(rg_dia_fullchs_fun, prepare)(x0)

  def prepare_rgdia_fullchoose_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_fullchs_fun then prepare.
    rfun_seq2(excrg_dia_fullchs_fun, prepare)(x0)

  def prepare_rgbox_skip (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_skip_fun then prepare.
    rfun_seq2(rg_box_skip_fun, prepare)(x0)

  def prepare_rgbox_skip_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_skip_fun then prepare.
    rfun_seq2(excrg_box_skip_fun, prepare)(x0)

  def prepare_rgdia_skip (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_skip_fun then prepare.
    rfun_seq2(rg_dia_skip_fun, prepare)(x0)

  def prepare_rgdia_skip_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_skip_fun then prepare.
    rfun_seq2(excrg_dia_skip_fun, prepare)(x0)

  def prepare_rgbox_pblocked (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_pblocked_fun then prepare.
    rfun_seq2(rg_box_pblocked_fun, prepare)(x0)

  def prepare_rgbox_pblocked_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_pblocked_fun then prepare.
    rfun_seq2(excrg_box_pblocked_fun, prepare)(x0)

  def prepare_rgdia_pblocked (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_pblocked_fun then prepare.
    rfun_seq2(rg_dia_pblocked_fun, prepare)(x0)

  def prepare_rgdia_pblocked_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_pblocked_fun then prepare.
    rfun_seq2(excrg_dia_pblocked_fun, prepare)(x0)

  def prepare_rgbox_throw_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_throw_fun then prepare. Only the exception table has throw keys.
    rfun_seq2(excrg_box_throw_fun, prepare)(x0)

  def prepare_rgdia_throw_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_throw_fun then prepare.
    rfun_seq2(excrg_dia_throw_fun, prepare)(x0)

  def prepare_rgbox_abort (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_abort_fun then prepare.
    rfun_seq2(rg_box_abort_fun, prepare)(x0)

  def prepare_rgbox_abort_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(excrg_box_abort_fun, prepare)(x0)

  def prepare_rgdia_abort (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Unlike the box form, the result of rg_dia_abort_fun goes to prepare_not rather than prepare.
    // It thus skips the hash table and goes straight to the negation handler; the _exc form below
    // does the same.
    rfun_seq2(rg_dia_abort_fun, prepare_not)(x0)

  def prepare_rgdia_abort_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_abort_fun then prepare_not, mirroring prepare_rgdia_abort.
    rfun_seq2(excrg_dia_abort_fun, prepare_not)(x0)

  def prepare_rgbox_progexpr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Two alternatives under rfun_or2, each followed by prepare. rg_box_exprprog_dual_fun is
    // listed first and rg_box_progexpr_dual_fun second. Both tables map rgb_exprprog to this
    // handler.
    rfun_or2(rfun_seq2(rg_box_exprprog_dual_fun, prepare),
      rfun_seq2(rg_box_progexpr_dual_fun, prepare))(x0)

  def prepare_rgdia_progexpr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond mirror of prepare_rgbox_progexpr, with the rg_dia dual functions in the same order.
    rfun_or2(rfun_seq2(rg_dia_exprprog_dual_fun, prepare),
      rfun_seq2(rg_dia_progexpr_dual_fun, prepare))(x0)

  def prepare_rgbox_pstar (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_pstar_fun joined to prepare with rfun_seqpost2. Unlike prepare_pstar, no
    // itl_comp_calc_dnf_fun step is involved.
    rfun_seqpost2(rg_box_pstar_fun, prepare)(x0)

  def prepare_rgbox_pstar_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_pstar_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excrg_box_pstar_fun, prepare)(x0)

  def prepare_rgdia_pstar (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_pstar_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(rg_dia_pstar_fun, prepare)(x0)

  def prepare_rgdia_pstar_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_pstar_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excrg_dia_pstar_fun, prepare)(x0)

  def prepare_await_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_awt_nlst_fun, then, inside excprg_enter_exception_dis_fun, prepare under
    // prop_not_lem_fun on conjunction position 1. No step here addresses conjunction position 2.
    // The plain table instead maps vl_await to par_await_dnf_new_fun.
    rfun_seq(List(excprg_awt_nlst_fun,
      excprg_enter_exception_dis_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare)))))(x0)

  def prepare_annotated_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // prg_annotated_fun joined to prepare with rfun_seqpost2. The exception table routes both
    // vl_annotated and vl_labeled here.
    rfun_seqpost2(prg_annotated_fun , prepare)(x0)

  def prepare_rgbox_annotated_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_annotated_fun joined to prepare. It serves both rgb_annotated and rgb_labeled.
    rfun_seqpost2(rg_box_annotated_fun , prepare)(x0)

  def prepare_rgdia_annotated_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_annotated_fun joined to prepare. It serves both rgd_annotated and rgd_labeled.
    rfun_seqpost2(rg_dia_annotated_fun , prepare)(x0)

  def prepare_rgbox_await (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_awt_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(rg_box_awt_fun, prepare)(x0)

  def prepare_rgbox_await_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_awt_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excrg_box_awt_fun, prepare)(x0)

  def prepare_rgdia_await (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_dia_awt_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(rg_dia_awt_fun, prepare)(x0)

  def prepare_rgdia_await_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_awt_fun joined to prepare with rfun_seqpost2.
    rfun_seqpost2(excrg_dia_awt_fun, prepare)(x0)

  def prepare_rgbox_itlpor (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rg_box_itlpor_fun, then prepare on disjunction positions 1 and 2, as in prepare_itlpor.
    rfun_seq(List(rg_box_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgbox_itlpor_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with excrg_box_itlpor_fun first.
    rfun_seq(List(excrg_box_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgbox_por (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with rg_box_por_fun first.
    rfun_seq(List(rg_box_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgbox_por_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with excrg_box_por_fun first.
    rfun_seq(List(excrg_box_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgdia_itlpor (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with rg_dia_itlpor_fun first.
    rfun_seq(List(rg_dia_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgdia_itlpor_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with excrg_dia_itlpor_fun first.
    rfun_seq(List(excrg_dia_itlpor_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgdia_por (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with rg_dia_por_fun first.
    rfun_seq(List(rg_dia_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgdia_por_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same list, with excrg_dia_por_fun first.
    rfun_seq(List(excrg_dia_por_fun, prop_dis_noenv_lem_1_fun(prepare),
      prop_dis_noenv_lem_2_fun(prepare)))(x0)

  def prepare_rgbox_comp (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // step_calc_all_fun receives five functions. First comes a lemma step built on
    // tl_calc_dnf_fun, not prepare. Then come the false, dis and ex handlers. Last comes
    // rfun_or_testexpr, whose alternatives are guarded by a predicate requiring a box formula
    // whose program is a composition. The alternatives, in order, are: lastdnf then prepare,
    // step_last then prepare, the bare step_h1, and a wstep alternative. Through rfun_seqpost2,
    // the wstep alternative reuses lastdnf-then-prepare on conjunction position 1 and step_h1 on
    // conjunction position 2.
    step_calc_all_fun(rg_box_comp_lem_fun(tl_calc_dnf_fun), rg_box_comp_false_fun,
      rg_box_comp_dis_fun,rg_box_comp_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.compp,
      List(rfun_seq2(rg_box_lastdnf_comp_h1_fun, prepare),
        rfun_seq2(rg_box_comp_step_last_h1_fun, prepare),
        rg_box_comp_step_h1_fun,
        rfun_seqpost2(rg_box_comp_wstep_h_fun,
          rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(rg_box_lastdnf_comp_h1_fun, prepare)),
            prop_con_noenv_lem_2_fun(rg_box_comp_step_h1_fun))))))(x0)

  def prepare_rgdia_comp (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond mirror of prepare_rgbox_comp, using the rg_dia functions and a predicate requiring
    // rgdiap instead of rgboxp.
    step_calc_all_fun(rg_dia_comp_lem_fun(tl_calc_dnf_fun),rg_dia_comp_false_fun,
      rg_dia_comp_dis_fun,rg_dia_comp_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.compp,
      List(rfun_seq2(rg_dia_lastdnf_comp_h1_fun, prepare),
        rfun_seq2(rg_dia_comp_step_last_h1_fun, prepare),
        rg_dia_comp_step_h1_fun,
        rfun_seqpost2(rg_dia_comp_wstep_h_fun,
          rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(rg_dia_lastdnf_comp_h1_fun,prepare)),
            prop_con_noenv_lem_2_fun(rg_dia_comp_step_h1_fun))))))(x0)

  def prepare_rgbox_comp_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Exception form of prepare_rgbox_comp, whose guarded list has nine alternatives. They are
    // lastnoexcdnf, lastdnf, the op, any and no lastexc steps, step_last, the bare stepprog_h1 and
    // step_h1, and the wstep alternative. The wstep alternative still reuses lastdnf-then-prepare
    // and step_h1 on the two conjunction positions. Every alternative except stepprog_h1, step_h1
    // and wstep is followed by prepare through rfun_seq2.
    step_calc_all_fun(excrg_box_comp_lem_fun(tl_calc_dnf_fun),excrg_box_comp_false_fun,
      excrg_box_comp_dis_fun,excrg_box_comp_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.compp,
      List(rfun_seq2(excrg_box_lastnoexcdnf_comp_h1_fun, prepare),
        rfun_seq2(excrg_box_lastdnf_comp_h1_fun, prepare),
        rfun_seq2(excrg_box_comp_step_op_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_comp_step_any_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_comp_step_no_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_comp_step_last_h1_fun, prepare),
        excrg_box_comp_stepprog_h1_fun,
        excrg_box_comp_step_h1_fun,
        rfun_seqpost2(excrg_box_comp_wstep_h_fun,
          rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_box_lastdnf_comp_h1_fun, prepare)),
            prop_con_noenv_lem_2_fun(excrg_box_comp_step_h1_fun))))))(x0)

  def prepare_rgdia_comp_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond mirror of prepare_rgbox_comp_exc, with the same nine alternatives in the same order
    // and a predicate requiring rgdiap.
    step_calc_all_fun(excrg_dia_comp_lem_fun(tl_calc_dnf_fun),excrg_dia_comp_false_fun,
      excrg_dia_comp_dis_fun,excrg_dia_comp_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.compp,
      List(rfun_seq2(excrg_dia_lastnoexcdnf_comp_h1_fun,prepare),
        rfun_seq2(excrg_dia_lastdnf_comp_h1_fun,prepare),
        rfun_seq2(excrg_dia_comp_step_op_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_dia_comp_step_any_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_dia_comp_step_no_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_dia_comp_step_last_h1_fun, prepare),
        excrg_dia_comp_stepprog_h1_fun,
        excrg_dia_comp_step_h1_fun,
        rfun_seqpost2(excrg_dia_comp_wstep_h_fun,
          rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_dia_lastdnf_comp_h1_fun,prepare)),
            prop_con_noenv_lem_2_fun(excrg_dia_comp_step_h1_fun))))))(x0)

  def prepare_rgbox_try_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same scheme for try-catch programs, with the predicate requiring x.prog.trycatchp. The list
    // has seven alternatives: lastdnf, the op, any and no lastexc steps, step_last, the bare
    // step_h1, and the wstep alternative built from lastdnf-then-prepare and step_h1. As with the
    // composition handlers, the lemma step is given tl_calc_dnf_fun.
    step_calc_all_fun(excrg_box_try_lem_fun(tl_calc_dnf_fun), excrg_box_try_false_fun,
      excrg_box_try_dis_fun,excrg_box_try_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.trycatchp,
      List(rfun_seq2(excrg_box_lastdnf_try_h1_fun, prepare),
        rfun_seq2(excrg_box_try_step_op_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_try_step_any_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_try_step_no_lastexc_h1_fun, prepare),
        rfun_seq2(excrg_box_try_step_last_h1_fun, prepare),
        excrg_box_try_step_h1_fun,
        rfun_seqpost2(excrg_box_try_wstep_h_fun,
          rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_box_lastdnf_try_h1_fun, prepare)),
            prop_con_noenv_lem_2_fun(excrg_box_try_step_h1_fun))))))(x0)

  def prepare_rgdia_try_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
      // Diamond mirror of prepare_rgbox_try_exc, with the same seven alternatives and a predicate
      // requiring rgdiap.
      step_calc_all_fun(excrg_dia_try_lem_fun(tl_calc_dnf_fun),excrg_dia_try_false_fun,
        excrg_dia_try_dis_fun,excrg_dia_try_ex_fun,
        rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.trycatchp,
        List(rfun_seq2(excrg_dia_lastdnf_try_h1_fun,prepare),
          rfun_seq2(excrg_dia_try_step_op_lastexc_h1_fun, prepare),
          rfun_seq2(excrg_dia_try_step_any_lastexc_h1_fun, prepare),
          rfun_seq2(excrg_dia_try_step_no_lastexc_h1_fun, prepare),
          rfun_seq2(excrg_dia_try_step_last_h1_fun, prepare),
          excrg_dia_try_step_h1_fun,
          rfun_seqpost2(excrg_dia_try_wstep_h_fun,
            rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_dia_lastdnf_try_h1_fun,prepare)),
              prop_con_noenv_lem_2_fun(excrg_dia_try_step_h1_fun))))))(x0)

  def prepare_rgbox_ipar (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Three candidates in nested rfun_or2, listed in this order. rg_box_ilv_blck_1_fun is followed
    // by prepare_rgbox_iparr, whose guard uses PrecRight. rg_box_ilv_blck_2_fun is followed by
    // prepare_rgbox_iparl, whose guard uses PrecLeft. Otherwise rg_box_ilv_fun runs, and
    // disjunction position 1 goes to prepare_rgbox_iparl and position 2 to prepare_rgbox_iparr.
    // Note the crossing: blck_1 pairs with the PrecRight handler and blck_2 with the PrecLeft one.
    rfun_or2(rfun_or2(rfun_seq2(rg_box_ilv_blck_1_fun, prepare_rgbox_iparr),
      rfun_seq2(rg_box_ilv_blck_2_fun, prepare_rgbox_iparl)),
      rfun_seq(List(rg_box_ilv_fun,
        prop_dis_noenv_lem_1_fun(prepare_rgbox_iparl),
        prop_dis_noenv_lem_2_fun(prepare_rgbox_iparr))))(x0)

  def prepare_rgbox_iparl (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // step_calc_all_fun guarded by intparp(true, PrecLeft). lst_h and bstp_h are followed by
    // prepare through rfun_seqpost2. wstp_h and blck_h are followed, through rfun_post_lazy, by
    // this same handler applied with sfun_traverse and prop_con_traverse_fun. Those two
    // alternatives therefore recurse into prepare_rgbox_iparl rather than into the general
    // prepare. stp_h stands alone.
    step_calc_all_fun(rg_box_ilvl_lem_fun(tl_calc_dnf_fun), rg_box_ilvl_false_fun,
      rg_box_ilvl_dis_fun,rg_box_ilvl_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecLeft),
      List(rfun_seqpost2(rg_box_ilvl_lst_h_fun, prepare),
        rfun_post_lazy(rg_box_ilvl_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparl)),
        rfun_post_lazy(rg_box_ilvl_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparl)),
        rg_box_ilvl_stp_h_fun,
        rfun_seqpost2(rg_box_ilvl_bstp_h_fun,prepare))))(x0)

  def prepare_rgbox_iparr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Mirror of prepare_rgbox_iparl with PrecRight and the ilvr functions. Its wstp and blck
    // alternatives recurse into prepare_rgbox_iparr.
    step_calc_all_fun(rg_box_ilvr_lem_fun(tl_calc_dnf_fun),rg_box_ilvr_false_fun,
      rg_box_ilvr_dis_fun,rg_box_ilvr_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecRight),
      List(rfun_seqpost2(rg_box_ilvr_lst_h_fun, prepare),
        rfun_post_lazy(rg_box_ilvr_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparr)),
        rfun_post_lazy(rg_box_ilvr_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparr)),
        rg_box_ilvr_stp_h_fun,
        rfun_seqpost2(rg_box_ilvr_bstp_h_fun,prepare))))(x0)

  def prepare_rgbox_iparlb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Guarded by intparp(true, PrecLeftBlocked). The three alternatives lst_h, stp_h and wstp_h
    // are passed bare, with no prepare or recursive follow-up, unlike prepare_rgbox_iparl.
    step_calc_all_fun(rg_box_ilvlb_lem_fun(tl_calc_dnf_fun), rg_box_ilvlb_false_fun,
      rg_box_ilvlb_dis_fun,rg_box_ilvlb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecLeftBlocked),
      List(rg_box_ilvlb_lst_h_fun,
        rg_box_ilvlb_stp_h_fun,
        rg_box_ilvlb_wstp_h_fun)))(x0)

  def prepare_rgbox_iparrb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Mirror of prepare_rgbox_iparlb with PrecRightBlocked and the ilvrb functions, again with no
    // follow-up steps.
    step_calc_all_fun(rg_box_ilvrb_lem_fun(tl_calc_dnf_fun),rg_box_ilvrb_false_fun,
      rg_box_ilvrb_dis_fun,rg_box_ilvrb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecRightBlocked),
      List(rg_box_ilvrb_lst_h_fun,
        rg_box_ilvrb_stp_h_fun,
        rg_box_ilvrb_wstp_h_fun)))(x0)

  def prepare_rgbox_nfipar (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Same three-candidate structure as prepare_rgbox_ipar, using the nfilv blocking and split
    // steps. The follow-ups are prepare_rgbox_iparr and prepare_rgbox_iparl, the handlers of the
    // iparr and iparl keys.
    rfun_or2(rfun_or2(rfun_seq2(rg_box_nfilv_blck_1_fun, prepare_rgbox_iparr),
      rfun_seq2(rg_box_nfilv_blck_2_fun, prepare_rgbox_iparl)),
      rfun_seq(List(rg_box_nfilv_fun,
        prop_dis_noenv_lem_1_fun(prepare_rgbox_iparl),
        prop_dis_noenv_lem_2_fun(prepare_rgbox_iparr))))(x0)

  def prepare_rgbox_nfiparl (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Built from the rg_box_nfilvl functions under the same intparp(true, PrecLeft) guard as
    // prepare_rgbox_iparl. Its wstp and blck alternatives recurse into prepare_rgbox_iparl.
    step_calc_all_fun(rg_box_nfilvl_lem_fun(tl_calc_dnf_fun), rg_box_nfilvl_false_fun,
      rg_box_nfilvl_dis_fun,rg_box_nfilvl_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecLeft),
      List(rfun_seqpost2(rg_box_nfilvl_lst_h_fun, prepare),
        rfun_post_lazy(rg_box_nfilvl_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparl)),
        rfun_post_lazy(rg_box_nfilvl_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparl)),
        rg_box_nfilvl_stp_h_fun,
        rfun_seqpost2(rg_box_nfilvl_bstp_h_fun,prepare))))(x0)

  def prepare_rgbox_nfiparr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Built from the rg_box_nfilvr functions under intparp(true, PrecRight). Its wstp and blck
    // alternatives recurse into prepare_rgbox_iparr.
    step_calc_all_fun(rg_box_nfilvr_lem_fun(tl_calc_dnf_fun),rg_box_nfilvr_false_fun,
      rg_box_nfilvr_dis_fun,rg_box_nfilvr_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecRight),
      List(rfun_seqpost2(rg_box_nfilvr_lst_h_fun, prepare),
        rfun_post_lazy(rg_box_nfilvr_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparr)),
        rfun_post_lazy(rg_box_nfilvr_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgbox_iparr)),
        rg_box_nfilvr_stp_h_fun,
        rfun_seqpost2(rg_box_nfilvr_bstp_h_fun,prepare))))(x0)

  def prepare_rgbox_nfiparlb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Blocked-left form with the nfilvlb functions; the three alternatives are passed bare.
    step_calc_all_fun(rg_box_nfilvlb_lem_fun(tl_calc_dnf_fun), rg_box_nfilvlb_false_fun,
      rg_box_nfilvlb_dis_fun,rg_box_nfilvlb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecLeftBlocked),
      List(rg_box_nfilvlb_lst_h_fun,
        rg_box_nfilvlb_stp_h_fun,
        rg_box_nfilvlb_wstp_h_fun)))(x0)

  def prepare_rgbox_nfiparrb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Blocked-right form with the nfilvrb functions; the three alternatives are passed bare.
    step_calc_all_fun(rg_box_nfilvrb_lem_fun(tl_calc_dnf_fun),rg_box_nfilvrb_false_fun,
      rg_box_nfilvrb_dis_fun,rg_box_nfilvrb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgboxp && x.prog.intparp(true, PrecRightBlocked),
      List(rg_box_nfilvrb_lst_h_fun,
        rg_box_nfilvrb_stp_h_fun,
        rg_box_nfilvrb_wstp_h_fun)))(x0)

  def prepare_rgdia_ipar (x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    // Same three-candidate structure as prepare_rgbox_ipar. Here each follow-up is the imported
    // rg_dia_ilvr_calc_dnf_fun or rg_dia_ilvl_calc_dnf_fun, not prepare_rgdia_iparr or
    // prepare_rgdia_iparl. The crossing is kept: blck_1 pairs with the ilvr function and blck_2
    // with the ilvl one.
    rfun_or2(rfun_or2(rfun_seq2(rg_dia_ilv_blck_1_fun,rg_dia_ilvr_calc_dnf_fun),
      rfun_seq2(rg_dia_ilv_blck_2_fun, rg_dia_ilvl_calc_dnf_fun)),
      rfun_seq(List(rg_dia_ilv_fun,
        prop_dis_noenv_lem_1_fun(rg_dia_ilvl_calc_dnf_fun),
        prop_dis_noenv_lem_2_fun(rg_dia_ilvr_calc_dnf_fun))))(x0)

  def prepare_rgdia_iparl (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond mirror of prepare_rgbox_iparl, guarded by rgdiap and intparp(true, PrecLeft). Its
    // wstp and blck alternatives recurse into prepare_rgdia_iparl.
    step_calc_all_fun(rg_dia_ilvl_lem_fun(tl_calc_dnf_fun), rg_dia_ilvl_false_fun,
      rg_dia_ilvl_dis_fun,rg_dia_ilvl_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecLeft),
      List(rfun_seqpost2(rg_dia_ilvl_lst_h_fun, prepare),
        rfun_post_lazy(rg_dia_ilvl_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparl)),
        rfun_post_lazy(rg_dia_ilvl_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparl)),
        rg_dia_ilvl_stp_h_fun,
        rfun_seqpost2(rg_dia_ilvl_bstp_h_fun,prepare))))(x0)

  def prepare_rgdia_iparr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond mirror of prepare_rgbox_iparr. Its wstp and blck alternatives recurse into
    // prepare_rgdia_iparr.
    step_calc_all_fun(rg_dia_ilvr_lem_fun(tl_calc_dnf_fun),rg_dia_ilvr_false_fun,
      rg_dia_ilvr_dis_fun,rg_dia_ilvr_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecRight),
      List(rfun_seqpost2(rg_dia_ilvr_lst_h_fun, prepare),
        rfun_post_lazy(rg_dia_ilvr_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparr)),
        rfun_post_lazy(rg_dia_ilvr_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparr)),
        rg_dia_ilvr_stp_h_fun,
        rfun_seqpost2(rg_dia_ilvr_bstp_h_fun,prepare))))(x0)

  def prepare_rgdia_iparlb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond blocked-left form; lst_h, stp_h and wstp_h are passed bare.
    step_calc_all_fun(rg_dia_ilvlb_lem_fun(tl_calc_dnf_fun), rg_dia_ilvlb_false_fun,
      rg_dia_ilvlb_dis_fun,rg_dia_ilvlb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecLeftBlocked),
      List(rg_dia_ilvlb_lst_h_fun,
        rg_dia_ilvlb_stp_h_fun,
        rg_dia_ilvlb_wstp_h_fun)))(x0)

  def prepare_rgdia_iparrb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
     // Diamond blocked-right form; the three alternatives are passed bare.
     step_calc_all_fun(rg_dia_ilvrb_lem_fun(tl_calc_dnf_fun),rg_dia_ilvrb_false_fun,
      rg_dia_ilvrb_dis_fun,rg_dia_ilvrb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecRightBlocked),
      List(rg_dia_ilvrb_lst_h_fun,
        rg_dia_ilvrb_stp_h_fun,
        rg_dia_ilvrb_wstp_h_fun)))(x0)

  def prepare_rgdia_nfipar (x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    // Same structure as prepare_rgbox_nfipar with the rg_dia_nfilv steps. The follow-ups are
    // prepare_rgdia_iparr and prepare_rgdia_iparl.
    rfun_or2(rfun_or2(rfun_seq2(rg_dia_nfilv_blck_1_fun,prepare_rgdia_iparr),
      rfun_seq2(rg_dia_nfilv_blck_2_fun, prepare_rgdia_iparl)),
      rfun_seq(List(rg_dia_nfilv_fun,
        prop_dis_noenv_lem_1_fun(prepare_rgdia_iparl),
        prop_dis_noenv_lem_2_fun(prepare_rgdia_iparr))))(x0)

  def prepare_rgdia_nfiparl (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Built from the rg_dia_nfilvl functions under rgdiap and intparp(true, PrecLeft). Its wstp
    // and blck alternatives recurse into prepare_rgdia_iparl.
    step_calc_all_fun(rg_dia_nfilvl_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvl_false_fun,
      rg_dia_nfilvl_dis_fun,rg_dia_nfilvl_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecLeft),
      List(rfun_seqpost2(rg_dia_nfilvl_lst_h_fun, prepare),
        rfun_post_lazy(rg_dia_nfilvl_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparl)),
        rfun_post_lazy(rg_dia_nfilvl_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparl)),
        rg_dia_nfilvl_stp_h_fun,
        rfun_seqpost2(rg_dia_nfilvl_bstp_h_fun,prepare))))(x0)

  def prepare_rgdia_nfiparr (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Built from the rg_dia_nfilvr functions under intparp(true, PrecRight). Its wstp and blck
    // alternatives recurse into prepare_rgdia_iparr.
    step_calc_all_fun(rg_dia_nfilvr_lem_fun(tl_calc_dnf_fun),rg_dia_nfilvr_false_fun,
      rg_dia_nfilvr_dis_fun,rg_dia_nfilvr_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecRight),
      List(rfun_seqpost2(rg_dia_nfilvr_lst_h_fun, prepare),
        rfun_post_lazy(rg_dia_nfilvr_wstp_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparr)),
        rfun_post_lazy(rg_dia_nfilvr_blck_h_fun ,sfun_traverse(prop_con_traverse_fun)(prepare_rgdia_iparr)),
        rg_dia_nfilvr_stp_h_fun,
        rfun_seqpost2(rg_dia_nfilvr_bstp_h_fun,prepare))))(x0)

  def prepare_rgdia_nfiparlb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Diamond blocked-left form with the nfilvlb functions; the alternatives are passed bare.
    step_calc_all_fun(rg_dia_nfilvlb_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvlb_false_fun,
      rg_dia_nfilvlb_dis_fun,rg_dia_nfilvlb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecLeftBlocked),
      List(rg_dia_nfilvlb_lst_h_fun,
        rg_dia_nfilvlb_stp_h_fun,
        rg_dia_nfilvlb_wstp_h_fun)))(x0)

  def prepare_rgdia_nfiparrb (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
     // Diamond blocked-right form with the nfilvrb functions; the alternatives are passed bare.
     step_calc_all_fun(rg_dia_nfilvrb_lem_fun(tl_calc_dnf_fun),rg_dia_nfilvrb_false_fun,
      rg_dia_nfilvrb_dis_fun,rg_dia_nfilvrb_ex_fun,
      rfun_or_testexpr((x: Expr) => x.rgdiap && x.prog.intparp(true, PrecRightBlocked),
      List(rg_dia_nfilvrb_lst_h_fun,
        rg_dia_nfilvrb_stp_h_fun,
        rg_dia_nfilvrb_wstp_h_fun)))(x0)

  def prepare_forall_fair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_forall_fair_fun then prepare. The box, diamond and non-fair forall handlers below
    // differ only in the first step, and only the exception table maps keys to them.
    rfun_seq2(excprg_forall_fair_fun, prepare)(x0)

  def prepare_rgbox_forall_fair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_forall_fair_fun then prepare.
    rfun_seq2(excrg_box_forall_fair_fun, prepare)(x0)

  def prepare_rgdia_forall_fair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_forall_fair_fun then prepare.
    rfun_seq2(excrg_dia_forall_fair_fun, prepare)(x0)

  def prepare_forall_nfair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excprg_forall_nfair_fun then prepare.
    rfun_seq2(excprg_forall_nfair_fun, prepare)(x0)

  def prepare_rgbox_forall_nfair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_box_forall_nfair_fun then prepare.
    rfun_seq2(excrg_box_forall_nfair_fun, prepare)(x0)

  def prepare_rgdia_forall_nfair_exc (x0:Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // excrg_dia_forall_nfair_fun then prepare.
    rfun_seq2(excrg_dia_forall_nfair_fun, prepare)(x0)

}
