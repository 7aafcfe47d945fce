/*
 * Computes disjunctive and conjunctive normal forms of temporal-logic sequent formulas by
 * dispatching on the top operator of the formula held in a Tlstate[Tlseq]. Per-operator handlers
 * are gathered into keyed lists per logic (propositional, first-order, ITL, LTL, CTL, DL, programs
 * and the parallel operators), flattened into four tables, and turned into hash dispatchers.
 * tl_calc_dnf_fun and tl_calc_cnf_fun pick a table by the tlwithdefinedness option and fall back
 * to an error rule that throws Typeerror. Most handlers rewrite one layer and then call
 * tl_calc_dnf_fun or tl_calc_cnf_fun again, so the object forms one mutually recursive calculator.
 * The tables are vals built once in declaration order, while the handlers rebuild their combinator
 * values on each call.
 */
package kiv.tl

import scala.language.postfixOps
import kiv.prog.{PrecRightBlocked, PrecLeftBlocked, PrecRight, PrecLeft}
import Atom._
import DL._
import ExcCalcDnfCnf._
import CTL._
import Fol._
import FolBasic._
import FolSimp._
import ITL._
import LTL._
import Nfpar._
import OperatorFct._
import Parprogs._
import Wfpar._
import PropSimp._
import Prop._
import PropBasic._
import Rgboxdia._
import RgboxdiaWfpar._
import RgboxdiaNfpar._
import Step._

import Seqprogs._
import Sequencing._
import StrategyFct._
import kiv.mvmatch.PatPair
import kiv.mvmatch.PatPair.toPatPair
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Hashval._
import kiv.util.Basicfuns.fail

/**
 * Declares no var of its own; the one run-time switch read here is tlwithdefinedness, in the two
 * atom dispatchers near the end. Every other member is either a table or rule built once at
 * initialisation, or a method that builds fresh combinators on each call.
 */
object CalcDnfCnf {

  /**
   * Keys are operator hash values and values are eta-expanded handler methods, so the table holds
   * only references and no handler runs while it is built. The DNF and CNF propositional tables
   * list the same six keys in the same order.
   */
  val prop_calc_dnf_funs = List((hashval_not, prop_not_calc_dnf_fun _), (hashval_con, prop_con_calc_dnf_fun _),
		               (hashval_dis, prop_dis_calc_dnf_fun _), (hashval_imp, prop_imp_calc_dnf_fun _),
		               (hashval_ite, prop_ite_calc_dnf_fun _), (hashval_equiv, prop_equiv_calc_dnf_fun _))

  /**
   * The not entries cross over: the DNF handler for negation recurses through tl_calc_cnf_fun and
   * the CNF handler through tl_calc_dnf_fun, because negating a conjunctive form gives a
   * disjunctive one and the reverse.
   */
  val prop_calc_cnf_funs = List((hashval_not, prop_not_calc_cnf_fun _), (hashval_con, prop_con_calc_cnf_fun _),
		               (hashval_dis, prop_dis_calc_cnf_fun _), (hashval_imp, prop_imp_calc_cnf_fun _),
		               (hashval_ite, prop_ite_calc_cnf_fun _), (hashval_equiv, prop_equiv_calc_cnf_fun _))

  /**
   * The universal key in the DNF table is bound to fol_allstat_calc_dnf_fun, which only applies
   * the quantifier lemma with a recursive DNF, whereas the CNF table binds the full step
   * calculation fol_all_calc_cnf_fun.
   */
  val fol_calc_dnf_funs = List((hashval_ex, fol_ex_calc_dnf_fun _), (hashval_all, fol_allstat_calc_dnf_fun _))

  val fol_calc_cnf_funs = List((hashval_ex, fol_ex_calc_cnf_fun _), (hashval_all, fol_all_calc_cnf_fun _))

  /**
   * hashval_vl_exprprog, hashval_rgb_exprprog and hashval_rgd_exprprog each appear twice, first
   * with a progexpr handler and then with an exprprog handler. hrfun_or decides what a repeated
   * key does, so swapping the two entries of such a pair can change which handler runs.
   */
  val itl_calc_dnf_funs = List((hashval_last, itl_lst_dnf_new_fun _), (hashval_vl_comp, itl_comp_calc_dnf_fun _),
		             (hashval_rgb_comp, rg_box_comp_calc_dnf_fun _), (hashval_rgd_comp, rg_dia_comp_calc_dnf_fun _),
		             (hashval_tlprefix, itl_prfx_calc_dnf_fun _),
			     (hashval_vl_exprprog, itl_progexpr_calc_dnf_fun _),
		             (hashval_rgb_exprprog, rg_box_progexpr_calc_dnf_fun _),
		             (hashval_rgd_exprprog, rg_dia_progexpr_calc_dnf_fun _),
		             (hashval_vl_exprprog, itl_exprprog_calc_dnf_fun _),
		             (hashval_rgb_exprprog, rg_box_exprprog_calc_dnf_fun _),
		             (hashval_rgd_exprprog, rg_dia_exprprog_calc_dnf_fun _),
		             (hashval_star, prg_star_calc_dnf_fun _), (hashval_vl_pstar, prg_pstar_calc_dnf_fun _),
		             (hashval_rgb_pstar, rg_box_pstar_calc_dnf_fun _),
		             (hashval_rgd_pstar, rg_dia_pstar_calc_dnf_fun _))

  /**
   * Five entries, with hashval_vl_exprprog again listed twice; the rgb and rgd composition, prefix
   * and pstar keys of the DNF table have no entry here.
   */
  val itl_calc_cnf_funs = List((hashval_last, itl_lst_cnf_new_fun _),
			     (hashval_vl_exprprog, itl_progexpr_calc_cnf_fun _),
		             (hashval_vl_exprprog, itl_exprprog_calc_cnf_fun _),
			     (hashval_star, prg_star_calc_cnf_fun _), (hashval_vl_pstar, prg_pstar_calc_cnf_fun _))

  /**
   * Both DL tables register only the diamond key; its handlers split the diamond with
   * dl_dia_split_fun and then normalise the whole result again.
   */
  val dl_calc_dnf_funs = List((hashval_dia, dl_dia_calc_dnf_fun _))

  val dl_calc_cnf_funs = List((hashval_dia, dl_dia_calc_cnf_fun _))

  /**
   * Both handlers named here apply the primr rules built from the pattern lemmas just below
   * instead of a step calculation.
   */
  val ctl_calc_dnf_funs = List((hashval_pall, ctl_pall_calc_dnf_fun _), (hashval_pex, ctl_pex_calc_dnf_fun _ ))

  /**
   * Pattern lemma for the path-existential DNF: \E $phi becomes ex $vl over tl-dnf of $tau
   * conjoined with a nested \E over $vl0, with true and \W true as the remaining tl-dnf arguments.
   * The $-names are pattern metavariables, and the string is parsed once when the object
   * initialises.
   */
  private val parsedvalue5361 = Parse.parse_patexpr("\\E $phi <-> ex $vl. tl-dnf($tau and (\\E ex $vl0. $tau and $phi), true, \\W true)")
  /**
   * primr_pmlem turns the parsed pattern into a rule named "pex dnf". The parameter from
   * mksparam_state binds phi, tau and the variable pair vl/vl0 through CTL.param_ctl_pallex, and
   * the four CTL lemma rules share this same layout.
   */
  val ctl_pex_calc_dnf0 = OperatorFct.primr_pmlem ("pex dnf", parsedvalue5361,
                 Param.mksparam_state(GlobalSig.phimv, (GlobalSig.taumv, new PatPair(GlobalSig.vlmv, GlobalSig.vl0mv)), CTL.param_ctl_pallex _))

  /**
   * Same shape as the DNF lemma above, but the body calls tl-cnf and passes false and \X false
   * instead of true and \W true.
   */
  private val parsedvalue5362 = Parse.parse_patexpr("\\E $phi <-> ex $vl. tl-cnf($tau and (\\E ex $vl0. $tau and $phi), false, \\X false)")
  val ctl_pex_calc_cnf0 = OperatorFct.primr_pmlem ("pex cnf", parsedvalue5362,
                 Param.mksparam_state(GlobalSig.phimv, (GlobalSig.taumv, new PatPair(GlobalSig.vlmv, GlobalSig.vl0mv)), CTL.param_ctl_pallex _))

  /**
   * Path-universal counterpart: \A $phi becomes all $vl over tl-dnf of an implication from $tau to
   * a nested \A over $vl0, so all and -> take the places of ex and and.
   */
  private val parsedvalue5363 = Parse.parse_patexpr("\\A $phi <-> all $vl. tl-dnf($tau -> \\A all $vl0. $tau -> $phi, true, \\W true)")
  val ctl_pall_calc_dnf0 = OperatorFct.primr_pmlem ("pall dnf", parsedvalue5363,
                 Param.mksparam_state(GlobalSig.phimv, (GlobalSig.taumv, new PatPair(GlobalSig.vlmv, GlobalSig.vl0mv)), CTL.param_ctl_pallex _))

  /**
   * CNF form of the path-universal lemma, with false and \X false as the trailing tl-cnf
   * arguments.
   */
  private val parsedvalue5364 = Parse.parse_patexpr("\\A $phi <-> all $vl. tl-cnf($tau -> \\A all $vl0. $tau -> $phi, false, \\X false)")
  val ctl_pall_calc_cnf0 = OperatorFct.primr_pmlem ("pall cnf", parsedvalue5364,
                 Param.mksparam_state(GlobalSig.phimv, (GlobalSig.taumv, new PatPair(GlobalSig.vlmv, GlobalSig.vl0mv)), CTL.param_ctl_pallex _))

  /**
   * Sits after the lemma vals but holds only method references, so where it appears among the vals
   * does not change what it contains.
   */
  val ctl_calc_cnf_funs = List((hashval_pall, ctl_pall_calc_cnf_fun _), (hashval_pex, ctl_pex_calc_cnf_fun _ ))

  /**
   * Program handlers come in three families keyed by vl_, rgb_ and rgd_ hash values. All three
   * call keys share prg_call_calc_dnf_fun. The rgd_por, rgd_choose and rgd_fullchoose keys are
   * bound to rg_dia_itlpor_calc_dnf_fun, rg_dia_itlchs_calc_dnf_fun and
   * rg_dia_fullitlchs_calc_dnf_fun.
   */
  val prg_calc_dnf_funs = List((hashval_vl_parasg,prg_assign_dnf_new_fun _), (hashval_vl_abort, prg_abort_dnf_new_fun _),
		             (hashval_vl_skip, prg_skip_dnf_new_fun _), (hashval_vl_itllet, prg_itllet_calc_dnf_fun _),
		             (hashval_vl_let, prg_let_calc_dnf_fun _), (hashval_vl_if, prg_if_calc_dnf_fun _),
		             (hashval_vl_itlif, prg_itlif_calc_dnf_fun _),
		             (hashval_vl_while, prg_while_calc_dnf_fun _), (hashval_vl_itlwhile, prg_itlwhile_calc_dnf_fun _),
		             (hashval_vl_call, prg_call_calc_dnf_fun _),
			     (hashval_vl_itlpor, prg_itlpor_calc_dnf_fun _),
			     (hashval_vl_itlchoose, prg_itlchs_calc_dnf_fun _),
			     (hashval_vl_fullitlchoose, prg_fullitlchs_calc_dnf_fun _),
			     (hashval_vl_por, prg_por_calc_dnf_fun _), (hashval_vl_choose, prg_chs_calc_dnf_fun _),
			     (hashval_vl_fullchoose, prg_fullchs_calc_dnf_fun _),
			     (hashval_vl_atomic, prg_atomic_calc_dnf_fun _),
			     (hashval_rgb_parasg, rg_box_assign_calc_dnf_fun _), (hashval_rgb_abort, rg_box_abort_calc_dnf_fun _),
			     (hashval_rgb_skip, rg_box_skip_calc_dnf_fun _), (hashval_rgb_itllet, rg_box_itllet_calc_dnf_fun _),
			     (hashval_rgb_let, rg_box_let_calc_dnf_fun _), (hashval_rgb_if, rg_box_if_calc_dnf_fun _),
			     (hashval_rgb_itlif, rg_box_itlif_calc_dnf_fun _),
			     (hashval_rgb_while, rg_box_while_calc_dnf_fun _),
			     (hashval_rgb_itlwhile, rg_box_itlwhile_calc_dnf_fun _),
			     (hashval_rgb_call, prg_call_calc_dnf_fun _),
			     (hashval_rgb_itlpor, rg_box_itlpor_calc_dnf_fun _),
			     (hashval_rgb_itlchoose, rg_box_itlchs_calc_dnf_fun _),
			     (hashval_rgb_fullitlchoose, rg_box_fullitlchs_calc_dnf_fun _),
			     (hashval_rgb_por, rg_box_por_calc_dnf_fun _),
			     (hashval_rgb_choose, rg_box_chs_calc_dnf_fun _),
			     (hashval_rgb_fullchoose, rg_box_fullchs_calc_dnf_fun _),
			     (hashval_rgb_atomic, rg_box_atomic_calc_dnf_fun _),
			     (hashval_rgd_parasg, rg_dia_assign_calc_dnf_fun _), (hashval_rgd_abort, rg_dia_abort_calc_dnf_fun _),
			     (hashval_rgd_skip, rg_dia_skip_calc_dnf_fun _), (hashval_rgd_itllet, rg_dia_itllet_calc_dnf_fun _),
			     (hashval_rgd_let, rg_dia_let_calc_dnf_fun _), (hashval_rgd_if, rg_dia_if_calc_dnf_fun _),
			     (hashval_rgd_itlif, rg_dia_itlif_calc_dnf_fun _),
			     (hashval_rgd_while, rg_dia_while_calc_dnf_fun _),
			     (hashval_rgd_itlwhile, rg_dia_itlwhile_calc_dnf_fun _),
			     (hashval_rgd_call, prg_call_calc_dnf_fun _),
			     (hashval_rgd_itlpor, rg_dia_itlpor_calc_dnf_fun _),
			     (hashval_rgd_itlchoose, rg_dia_itlchs_calc_dnf_fun _),
			     (hashval_rgd_fullitlchoose, rg_dia_fullitlchs_calc_dnf_fun _),
			     (hashval_rgd_por, rg_dia_itlpor_calc_dnf_fun _),
			     (hashval_rgd_choose, rg_dia_itlchs_calc_dnf_fun _),
			     (hashval_rgd_fullchoose, rg_dia_fullitlchs_calc_dnf_fun _),
			     (hashval_rgd_atomic, rg_dia_atomic_calc_dnf_fun _))

  /**
   * Apart from the rgb and rgd atomic keys every entry is of the vl_ family, and the table has no
   * while, let, por or non-itl choose entries. An operator matched by none of the CNF groups
   * reaches the error fallback in tl_calc_cnf_fun.
   */
  val prg_calc_cnf_funs = List((hashval_vl_parasg,prg_assign_cnf_new_fun _), (hashval_vl_abort, prg_abort_cnf_new_fun _),
		             (hashval_vl_skip, prg_skip_cnf_new_fun _), (hashval_vl_itllet, prg_itllet_calc_cnf_fun _),
		             (hashval_vl_if, prg_if_calc_cnf_fun _), (hashval_vl_itlif, prg_itlif_calc_cnf_fun _),
		             (hashval_vl_call, prg_call_calc_cnf_fun _), (hashval_vl_itlpor, prg_itlpor_calc_cnf_fun _),
			     (hashval_vl_atomic, prg_atomic_calc_cnf_fun _), (hashval_vl_itlchoose, prg_itlchs_calc_cnf_fun _),
			     (hashval_vl_fullitlchoose, prg_fullitlchs_calc_cnf_fun _),
			     (hashval_rgb_atomic, rg_box_atomic_calc_cnf_fun _), (hashval_rgd_atomic, rg_dia_atomic_calc_cnf_fun _))

  /**
   * The same seven keys as the CNF table below, in the same order. The wnx and snx entries are
   * bound directly to imported *_new_fun rules, not to methods of this object.
   */
  val ltl_calc_dnf_funs = List((hashval_wnx, ltl_wnx_dnf_new_fun _), (hashval_snx, ltl_snx_dnf_new_fun _),
		           (hashval_alw, ltl_alw_calc_dnf_fun _), (hashval_ev, ltl_ev_calc_dnf_fun _),
			   (hashval_until, ltl_untl_calc_dnf_fun _), (hashval_unless, ltl_unls_calc_dnf_fun _),
			   (hashval_sustains, ltl_sus_calc_dnf_fun _))

  val ltl_calc_cnf_funs = List((hashval_wnx, ltl_wnx_cnf_new_fun _), (hashval_snx, ltl_snx_cnf_new_fun _),
		           (hashval_alw, ltl_alw_calc_cnf_fun _), (hashval_ev, ltl_ev_calc_cnf_fun _),
			   (hashval_until, ltl_untl_calc_cnf_fun _), (hashval_unless, ltl_unls_calc_cnf_fun _),
			   (hashval_sustains, ltl_sus_calc_cnf_fun _))

  /**
   * Covers await and the five interleaving keys ipar, iparl, iparr, iparlb and iparrb for each of
   * the vl_, rgb_ and rgd_ families, plus spar, which has only a vl_ key.
   */
  val par_calc_dnf_funs = List((hashval_vl_await, par_awt_calc_dnf_fun _), (hashval_rgb_await, rg_box_awt_calc_dnf_fun _),
			     (hashval_rgd_await, rg_dia_awt_calc_dnf_fun _),
			     (hashval_vl_ipar, par_ilv_calc_dnf_fun _), (hashval_vl_iparl, par_ilvl_calc_dnf_fun _),
			     (hashval_vl_iparr, par_ilvr_calc_dnf_fun _),
			     (hashval_vl_iparlb, par_ilvlb_calc_dnf_fun _), (hashval_vl_iparrb, par_ilvrb_calc_dnf_fun _),
			     (hashval_rgb_ipar, rg_box_ilv_calc_dnf_fun _), (hashval_rgb_iparl, rg_box_ilvl_calc_dnf_fun _),
			     (hashval_rgb_iparr, rg_box_ilvr_calc_dnf_fun _),
			     (hashval_rgb_iparlb, rg_box_ilvlb_calc_dnf_fun _), 
			     (hashval_rgb_iparrb, rg_box_ilvrb_calc_dnf_fun _),
			     (hashval_rgd_ipar, rg_dia_ilv_calc_dnf_fun _), (hashval_rgd_iparl, rg_dia_ilvl_calc_dnf_fun _),
			     (hashval_rgd_iparr, rg_dia_ilvr_calc_dnf_fun _),
			     (hashval_rgd_iparlb, rg_dia_ilvlb_calc_dnf_fun _),
			     (hashval_rgd_iparrb, rg_dia_ilvrb_calc_dnf_fun _), (hashval_vl_spar, par_spar_calc_dnf_fun _))

  /**
   * Only the plain await key has a CNF handler, and it is the imported par_await_cnf_fun itself,
   * with no recursive call added here.
   */
  val par_calc_cnf_funs = List((hashval_vl_await, par_await_cnf_fun _))

  /**
   * The same five interleaving variants as the par table, for the nfipar keys, in all three
   * families: fifteen entries.
   */
  val nfpar_calc_dnf_funs = List((hashval_vl_nfipar, nfpar_nfilv_calc_dnf_fun _),
		               (hashval_vl_nfiparl, nfpar_nfilvl_calc_dnf_fun _),
			       (hashval_vl_nfiparr, nfpar_nfilvr_calc_dnf_fun _),
			       (hashval_vl_nfiparlb, nfpar_nfilvlb_calc_dnf_fun _),
			       (hashval_vl_nfiparrb, nfpar_nfilvrb_calc_dnf_fun _),
			       (hashval_rgb_nfipar, rg_box_nfilv_calc_dnf_fun _),
			       (hashval_rgb_nfiparl, rg_box_nfilvl_calc_dnf_fun _),
			       (hashval_rgb_nfiparr, rg_box_nfilvr_calc_dnf_fun _),
			       (hashval_rgb_nfiparlb, rg_box_nfilvlb_calc_dnf_fun _),
			       (hashval_rgb_nfiparrb, rg_box_nfilvrb_calc_dnf_fun _),
			       (hashval_rgd_nfipar, rg_dia_nfilv_calc_dnf_fun _),
			       (hashval_rgd_nfiparl, rg_dia_nfilvl_calc_dnf_fun _),
			       (hashval_rgd_nfiparr, rg_dia_nfilvr_calc_dnf_fun _),
			       (hashval_rgd_nfiparlb, rg_dia_nfilvlb_calc_dnf_fun _),
			       (hashval_rgd_nfiparrb, rg_dia_nfilvrb_calc_dnf_fun _))

  /**
   * Empty, so putting it into the CNF tables adds no entries; its element type is Nothing, which
   * fits any list element type when flattened.
   */
  val nfpar_calc_cnf_funs = List()

  /**
   * The "exc" tables are used when tlwithdefinedness holds. They share the norm, atom, prop,
   * fol, dl, ltl and ctl groups with the "noexc" tables, but take the excitl, excprg and excpar
   * groups in place of the itl, prg, par and nfpar groups.
   */
  val tl_exc_calc_dnf_funs = List(norm_calc_dnf_funs, atom_calc_dnf_funs, prop_calc_dnf_funs, fol_calc_dnf_funs,
		              dl_calc_dnf_funs, ltl_calc_dnf_funs, excitl_calc_dnf_funs, ctl_calc_dnf_funs,
			      excprg_calc_dnf_funs, excpar_calc_dnf_funs).flatten 

  /**
   * Eleven groups flattened in the order given; flatten keeps that order, so entries from earlier
   * groups come first in the list passed to hrfun_or.
   */
  val tl_noexc_calc_dnf_funs = List(norm_calc_dnf_funs, atom_calc_dnf_funs, prop_calc_dnf_funs, fol_calc_dnf_funs,
		                dl_calc_dnf_funs, ltl_calc_dnf_funs, itl_calc_dnf_funs, ctl_calc_dnf_funs,
			        prg_calc_dnf_funs, par_calc_dnf_funs, nfpar_calc_dnf_funs).flatten 

  /**
   * Unlike the exc DNF table this one appends nfpar_calc_cnf_funs, but that list is empty, so the
   * two exc tables differ in listing only.
   */
  val tl_exc_calc_cnf_funs = List(norm_calc_cnf_funs, atom_calc_cnf_funs, prop_calc_cnf_funs, fol_calc_cnf_funs,
		                dl_calc_cnf_funs, ltl_calc_cnf_funs, excitl_calc_cnf_funs, ctl_calc_cnf_funs, 
			        excprg_calc_cnf_funs, excpar_calc_cnf_funs, nfpar_calc_cnf_funs).flatten 

  val tl_noexc_calc_cnf_funs = List(norm_calc_cnf_funs, atom_calc_cnf_funs, prop_calc_cnf_funs, fol_calc_cnf_funs,
		                dl_calc_cnf_funs, ltl_calc_cnf_funs, itl_calc_cnf_funs, ctl_calc_cnf_funs, 
			        prg_calc_cnf_funs, par_calc_cnf_funs, nfpar_calc_cnf_funs).flatten 

  /**
   * The four dispatchers must stay below the lists they read. Vals in an object initialise top to
   * bottom, and a dispatcher built earlier would see its list as still uninitialised (null).
   */
  val tl_exc_calc_dnf_hashfun = hrfun_or(tl_exc_calc_dnf_funs)

  val tl_noexc_calc_dnf_hashfun = hrfun_or(tl_noexc_calc_dnf_funs)  

  val tl_exc_calc_cnf_hashfun = hrfun_or(tl_exc_calc_cnf_funs)

  val tl_noexc_calc_cnf_hashfun = hrfun_or(tl_noexc_calc_cnf_funs)

  import GlobalOptions._

  /**
   * Returns a rule that always throws Cancelerror. errorfun is called only when that rule is
   * applied, so the message is computed from the state that reached it and building the rule does
   * no work.
   */
  def calc_dnf_error_fun(errorfun : Tlstate[Tlseq] => String) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (tlst : Tlstate[Tlseq]) => throw Cancelerror(List(errorfun(tlst)))

  /**
   * Runs ruf and turns a Cancelerror into Basicfuns.fail. Other exceptions pass through unchanged,
   * including the Typeerror thrown by tl_calc_dnf_error_fun and tl_calc_cnf_error_fun. Wrapped
   * around calc_dnf_error_fun, it turns that rule's cancel into fail.
   */
  def calc_dnf_handle_fun_tlseq(ruf : Tlstate[Tlseq] => Tlstate[Tlseq])(tlstate : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    try {
      ruf(tlstate)
    } catch {
      case _: Cancelerror =>  fail
    }

  /**
   * The lemma step recurses with tl_calc_cnf_fun. The slots that other DNF step calculations fill
   * with false, disjunction and existential rules get prop_not_true_fun, prop_not_con_fun and
   * prop_not_all_fun, since negated true, conjunction and universal become false, a disjunction
   * and an existential. The final slot offers three negation rules, guarded by negp.
   */
  def prop_not_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
    step_calc_ex_fun(prop_not_lem_fun(tl_calc_cnf_fun), prop_not_true_fun _, prop_not_con_fun _, prop_not_all_fun _, 
		     rfun_or_testexpr(_ negp, List(prop_neg_last_cnf_fun _, prop_neg_step_cnf_fun _,
						   prop_neg_wstep_cnf_fun _)))(x0)

  /**
   * Mirror of the DNF case. The lemma recurses with tl_calc_dnf_fun, and step_calc_all_fun
   * receives the rules for negated false, disjunction and existential, which become true, a
   * conjunction and a universal.
   */
  def prop_not_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = 
    step_calc_all_fun(prop_not_lem_fun(tl_calc_dnf_fun), prop_not_false_fun _, prop_not_dis_fun _, prop_not_ex_fun _, 
                      rfun_or_testexpr(_ negp, List(prop_neg_last_dnf_fun _, prop_neg_step_dnf_fun _,
						    prop_neg_wstep_dnf_fun _)))(x0)

  /**
   * Each conjunct is first put into DNF, the first and second joined by rfun_try2.
   * step_calc_ex_fun then handles a false conjunct, a disjunctive conjunct on either side and an
   * existential on either side, and ends with prop_conjunction_dnf_fun.
   */
  def prop_con_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val con_dnf1 = rfun_try2(prop_con_lem_1_fun(tl_calc_dnf_fun), prop_con_lem_2_fun(tl_calc_dnf_fun))
    val con_dnf2 = step_calc_ex_fun(con_dnf1, prop_con_false_fun _, rfun_or2(prop_con_dis_1_fun _, prop_con_dis_2_fun _),
				    rfun_or2(prop_con_ex_1_fun _, prop_con_ex_2_fun _), prop_conjunction_dnf_fun _)
    con_dnf2(x0)
  }

  /**
   * A conjunction of CNFs is already in CNF, so after both conjuncts are normalised, rfun_post2
   * only runs prop_con_true_fun and seqnc_contract_cnf_fun, joined by rfun_try2, as
   * post-processing.
   */
  def prop_con_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val con_cnf1 = rfun_try2(prop_con_lem_1_fun(tl_calc_cnf_fun), prop_con_lem_2_fun(tl_calc_cnf_fun))
    val con_cnf2 = rfun_try2(prop_con_true_fun _, seqnc_contract_cnf_fun _)
    rfun_post2(con_cnf1,con_cnf2)(x0)
  }

  /**
   * Dual of the conjunction DNF: both disjuncts go into CNF. step_calc_all_fun then covers a true
   * disjunct, a conjunction on either side and a universal on either side, and ends with
   * prop_disjunction_cnf_fun.
   */
  def prop_dis_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dis_cnf1 = rfun_try2(prop_dis_lem_1_fun(tl_calc_cnf_fun), prop_dis_lem_2_fun(tl_calc_cnf_fun))
    val dis_cnf2 = step_calc_all_fun(dis_cnf1, prop_dis_true_fun _, rfun_or2(prop_dis_con_1_fun _, prop_dis_con_2_fun _), 
			             rfun_or2(prop_dis_all_1_fun _, prop_dis_all_2_fun _), prop_disjunction_cnf_fun _)
    dis_cnf2(x0)
  }

  /**
   * A disjunction of DNFs is already in DNF, so only prop_dis_false_fun and seqnc_contract_dnf_fun
   * run afterwards. The implication, if-then-else and several program choice handlers end in this
   * method.
   */
  def prop_dis_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dis_dnf1 = rfun_try2(prop_dis_lem_1_fun(tl_calc_dnf_fun), prop_dis_lem_2_fun(tl_calc_dnf_fun))
    val dis_dnf2 = rfun_try2(prop_dis_false_fun _, seqnc_contract_dnf_fun _)
    rfun_post2(dis_dnf1,dis_dnf2)(x0)
  }

  /**
   * The antecedent goes into DNF and the consequent into CNF, since a -> b behaves as not a or b
   * and the negation of a DNF is a CNF. The paired slots then test a false antecedent or true
   * consequent, a disjunctive antecedent or conjunctive consequent, and an existential antecedent
   * or universal consequent.
   */
  def prop_imp_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val to_disnf_imp = rfun_try2(prop_imp_lem_1_fun(tl_calc_dnf_fun), prop_imp_lem_2_fun(tl_calc_cnf_fun))
    // The nine prop_implication_* rules in the final slot are tried only when impp holds for the
    // formula.
    val to_cnf_imp = step_calc_all_fun(to_disnf_imp, rfun_or2(prop_imp_false_1_fun _, prop_imp_true_2_fun _), 
			               rfun_or2(prop_imp_dis_1_fun _, prop_imp_con_2_fun _),
				       rfun_or2(prop_imp_ex_1_fun _, prop_imp_all_2_fun _), 
				       rfun_or_testexpr(_ impp, List(prop_implication_ll_fun _, prop_implication_ls_fun _, 
							             prop_implication_sl_fun _, prop_implication_ss_fun _,
							             prop_implication_tt_fun _, prop_implication_tl_fun _, 
							             prop_implication_lt_fun _, prop_implication_ts_fun _, 
							             prop_implication_st_fun _)))
    to_cnf_imp(x0)
  }

  /**
   * One of the two split rules, the _new_2 variant first, rewrites the implication, and
   * prop_dis_calc_dnf_fun finishes, so the result follows the disjunction path.
   */
  def prop_imp_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val imp_dnf1 = rfun_or2(prop_imp_split_new_2_fun _, prop_imp_split_new_fun _)
    val imp_dnf2 = rfun_seq2(imp_dnf1, prop_dis_calc_dnf_fun _)
    imp_dnf2(x0)
  }

  /**
   * if-then-else takes its disjunctive form for DNF and its conjunctive form for CNF. In both
   * cases it reuses the connective whose normal form needs no distribution.
   */
  def prop_ite_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ite_dnf1 = rfun_seq2(prop_ite_to_dis_fun _, prop_dis_calc_dnf_fun _)
    ite_dnf1(x0)
  }

  /**
   * Conjunctive rewrite followed by prop_con_calc_cnf_fun, the no-distribution path for CNF.
   */
  def prop_ite_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ite_cnf1 = rfun_seq2(prop_ite_to_con_fun _, prop_con_calc_cnf_fun _)
    ite_cnf1(x0)
  }

  /**
   * The equivalence is rewritten to a disjunction. Each disjunct, a conjunction, is then put into
   * DNF by prop_con_calc_dnf_fun, the first via prop_dis_lem_1_fun and then the second via
   * prop_dis_lem_2_fun.
   */
  def prop_equiv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val equiv_dnf1 = rfun_seq(List(prop_equiv_to_dis_fun _, prop_dis_lem_1_fun(prop_con_calc_dnf_fun), 
		      prop_dis_lem_2_fun(prop_con_calc_dnf_fun)))
    equiv_dnf1(x0)
  }

  /**
   * For CNF the equivalence becomes a conjunction, and each conjunct is handled as an implication
   * by prop_imp_calc_cnf_fun.
   */
  def prop_equiv_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val equiv_cnf1 = rfun_seq(List(prop_equiv_to_con_fun _, prop_con_lem_1_fun(prop_imp_calc_cnf_fun), 
		   prop_con_lem_2_fun(prop_imp_calc_cnf_fun)))
    equiv_cnf1(x0)
  }

  /**
   * Applies only the lemma step with a recursive DNF; no true, conjunction or switch cases are
   * tried, unlike fol_all_calc_cnf_fun.
   */
  def fol_allstat_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    fol_allstat_lem_fun(tl_calc_dnf_fun)(x0)

  /**
   * rfun_abort fills the universal slot of step_calc_all_fun. The final slot tries fol_all_all_fun
   * and then fol_all_switch_fun through rfun_or2.
   */
  def fol_all_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val all_cnf1 = step_calc_all_fun(fol_all_lem_fun(tl_calc_cnf_fun), fol_all_true_fun _, fol_all_con_fun _, rfun_abort _, 
		                     rfun_or2(fol_all_all_fun _, fol_all_switch_fun _))
    all_cnf1(x0)
  }

  /**
   * Mirror of the CNF universal case: rfun_abort takes the existential slot and fol_ex_ex_fun is
   * the final step.
   */
  def fol_ex_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ex_dnf1 = step_calc_ex_fun(fol_ex_lem_fun(tl_calc_dnf_fun), fol_ex_false_fun _, fol_ex_dis_fun _, rfun_abort _, fol_ex_ex_fun _)
    ex_dnf1(x0)
  }

  /**
   * The body is first put into DNF (the lemma uses tl_calc_dnf_fun), not CNF, and fol_ex_ex_fun
   * moves from the final slot into the existential slot.
   */
  def fol_ex_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // The final step wraps the exp-guarded choice of fol_ex_nil_fun, fol_ex_norm_fun and
    // fol_ex_step_fun in rfun_plus. rfun_post2 then runs tl_calc_cnf_fun on the result.
    val ex_cnf1 = step_calc_ex_fun(fol_ex_lem_fun(tl_calc_dnf_fun), fol_ex_false_fun _, fol_ex_dis_fun _, fol_ex_ex_fun _,
                                   rfun_post2(rfun_plus(rfun_or_testexpr(_ exp, List(fol_ex_nil_fun _, fol_ex_norm_fun _, 
							           fol_ex_step_fun _))), tl_calc_cnf_fun))
    ex_cnf1(x0)
  }

  /**
   * After the lemma, false, disjunction and existential slots, the final step is guarded by
   * varprogexprp with a composition program. It tries the last, step-last, step and weak-step
   * helpers in that order.
   */
  def itl_comp_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val last_step_calc_dnf = rfun_seqpost2(itl_comp_last_h_fun _, tl_calc_dnf_fun)

    // Only the first disjunct of the weak-step helper's result is sent back to tl_calc_dnf_fun,
    // through prop_dis_lem_1_fun. The step-last and step helpers get no recursive call at all.
    val stp_calc_dnf = rfun_seqpost2(itl_comp_wstep_h_fun _, prop_dis_lem_1_fun(tl_calc_dnf_fun))

    val icd2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.compp, List(last_step_calc_dnf, itl_comp_step_last_h_fun _, 
			             itl_comp_step_h_fun _, stp_calc_dnf))

    val itl_comp_calc_dnf2 = step_calc_ex_fun(itl_comp_lem_fun(tl_calc_dnf_fun), itl_comp_false_fun _, itl_comp_dis_fun _, 
				              itl_comp_ex_fun _, icd2)
    itl_comp_calc_dnf2(x0)
  }

  /**
   * Same four-helper order as itl_comp_calc_dnf_fun. Here every helper, the weak step included, is
   * followed by tl_calc_dnf_fun on its whole result, and the outer combinator is
   * step_calc_all_fun.
   */
  def rg_box_comp_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val last_step_calc_dnf = rfun_seqpost2(rg_box_lastdnf_comp_h2_fun _, tl_calc_dnf_fun)

    val box_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.compp, List(last_step_calc_dnf, 
			             rfun_seqpost2(rg_box_comp_step_last_h2_fun _, tl_calc_dnf_fun), 
			             rfun_seqpost2(rg_box_comp_step_h2_fun _, tl_calc_dnf_fun), 
			             rfun_seqpost2(rg_box_comp_wstep_h_fun _, tl_calc_dnf_fun)))

    val rg_box_comp_calc_dnf2 = step_calc_all_fun(rg_box_comp_lem_fun(tl_calc_dnf_fun), rg_box_false_fun _, 
					      rg_box_dis_fun _, rg_box_ex_fun _, box_calc_dnf2)
    rg_box_comp_calc_dnf2(x0)
  }

  /**
   * Diamond counterpart of rg_box_comp_calc_dnf_fun, with the rgdiap guard and the rg_dia_*
   * helpers.
   */
  def rg_dia_comp_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val last_step_calc_dnf = rfun_seqpost2(rg_dia_lastdnf_comp_h2_fun _, tl_calc_dnf_fun)

    val dia_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.compp, List(last_step_calc_dnf, 
			           rfun_seqpost2(rg_dia_comp_step_last_h2_fun _, tl_calc_dnf_fun), 
			           rfun_seqpost2(rg_dia_comp_step_h2_fun _, tl_calc_dnf_fun), 
			           rfun_seqpost2(rg_dia_comp_wstep_h_fun _, tl_calc_dnf_fun)))

    val rg_dia_comp_calc_dnf2 = step_calc_all_fun(rg_dia_comp_lem_fun(tl_calc_dnf_fun), rg_dia_false_fun _, 
					      rg_dia_dis_fun _, rg_dia_ex_fun _, dia_calc_dnf2)
    rg_dia_comp_calc_dnf2(x0)
  }

  /**
   * The dnf_new star rule is linked by rfun_seqpost2 to prop_dis_traverse_fun, which carries
   * tl_calc_dnf_fun over the result part by part.
   */
  def prg_star_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_star_dnf_new_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  }

  /**
   * CNF uses prg_star_fun with rfun_post2 instead of the dnf_new rule with rfun_seqpost2. It still
   * traverses with prop_dis_traverse_fun, now carrying tl_calc_cnf_fun.
   */
  def prg_star_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(prg_star_fun _, prop_dis_traverse_fun(tl_calc_cnf_fun))(x0)
  }

  def prg_pstar_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_pstar_dnf_new_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  }

  def prg_pstar_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(prg_pstar_fun _, prop_dis_traverse_fun(tl_calc_cnf_fun))(x0)
  }

  /**
   * For the rely-guarantee pstar forms the whole result goes to tl_calc_dnf_fun, with no
   * disjunction traversal.
   */
  def rg_box_pstar_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(rg_box_pstar_fun _, tl_calc_dnf_fun)(x0)
  }

  def rg_dia_pstar_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(rg_dia_pstar_fun _, tl_calc_dnf_fun)(x0)
  }

  /**
   * The three prefix variants differ only in their helpers. This one uses notpsi helpers for last,
   * step and weak step. The notpsinotlast variant swaps in notpsinotlast helpers for last and weak
   * step but keeps the notpsi step helper.
   */
  def itl_prfx_calc_dnf_notpsi_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val itl_prfx_calc_dnf2 = rfun_or_testexpr(_.tlprefixp, List(rfun_post2(itl_prfx_last_h_notpsi_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_step_h_notpsi_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_wstep_h_notpsi_fun _, tl_calc_dnf_fun)))

    val itl_prfx_calc_dnf3 = step_calc_ex_fun(itl_prfx_lem_fun(tl_calc_dnf_fun), itl_prfx_false_fun _, itl_prfx_dis_fun _, 
					      itl_prfx_ex_fun _, itl_prfx_calc_dnf2)
    itl_prfx_calc_dnf3(x0)
    
  }

  def itl_prfx_calc_dnf_notpsinotlast_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val itl_prfx_calc_dnf2 = rfun_or_testexpr(_.tlprefixp, List(rfun_post2(itl_prfx_last_h_notpsinotlast_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_step_h_notpsi_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_wstep_h_notpsinotlast_fun _, tl_calc_dnf_fun)))

    val itl_prfx_calc_dnf3 = step_calc_ex_fun(itl_prfx_lem_fun(tl_calc_dnf_fun), itl_prfx_false_fun _, itl_prfx_dis_fun _, 
					      itl_prfx_ex_fun _, itl_prfx_calc_dnf2)
    itl_prfx_calc_dnf3(x0)
    
  }

  /**
   * This variant, with the plain helpers, is the one bound to hashval_tlprefix; rfun_post2 passes
   * each helper's result through tl_calc_dnf_fun.
   */
  def itl_prfx_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val itl_prfx_calc_dnf2 = rfun_or_testexpr(_.tlprefixp, List(rfun_post2(itl_prfx_last_h_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_step_h_fun _, tl_calc_dnf_fun), 
				         rfun_post2(itl_prfx_wstep_h_fun _, tl_calc_dnf_fun)))

    val itl_prfx_calc_dnf3 = step_calc_ex_fun(itl_prfx_lem_fun(tl_calc_dnf_fun), itl_prfx_false_fun _, itl_prfx_dis_fun _, 
					      itl_prfx_ex_fun _, itl_prfx_calc_dnf2)
    itl_prfx_calc_dnf3(x0)
    
  }

  /**
   * Each progexpr and exprprog handler applies a dual rule and then normalises again. Most link
   * the two with rfun_post2, while rg_dia_exprprog_calc_dnf_fun and itl_exprprog_calc_cnf_fun use
   * rfun_seqpost2.
   */
  def itl_progexpr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(itl_progexpr_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def rg_box_progexpr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(rg_box_progexpr_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def rg_dia_progexpr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(rg_dia_progexpr_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def itl_progexpr_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(itl_progexpr_dual_fun _, tl_calc_cnf_fun)(x0)
  }

  /**
   * Bound to the second hashval_vl_exprprog entry of itl_calc_dnf_funs, after
   * itl_progexpr_calc_dnf_fun.
   */
  def itl_exprprog_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(itl_exprprog_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def rg_box_exprprog_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_post2(rg_box_exprprog_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def rg_dia_exprprog_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_exprprog_dual_fun _, tl_calc_dnf_fun)(x0)
  }

  def itl_exprprog_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(itl_exprprog_dual_fun _, tl_calc_cnf_fun)(x0)
  }

  /**
   * dl_dia_split_fun and the recursive call are joined by rfun_seq2, not a post combinator; the
   * CNF version differs only in calling tl_calc_cnf_fun.
   */
  def dl_dia_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dl_dia_sdnf = rfun_seq2(dl_dia_split_fun _, tl_calc_dnf_fun)
    dl_dia_sdnf(x0)
  }

  def dl_dia_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dl_dia_scnf = rfun_seq2(dl_dia_split_fun _, tl_calc_cnf_fun)
    dl_dia_scnf(x0)
  }

  /**
   * Step-based DNF for path-existential formulas, using the pexp-guarded lst, stp and wstp
   * helpers. The CTL tables bind the pattern-lemma handlers below instead.
   */
  def ctl_pex_calc_step_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    step_calc_ex_fun(ctl_pex_lem_fun(tl_calc_dnf_fun), ctl_pex_false_fun _, ctl_pex_dis_fun _, ctl_pex_ex_fun _, 
		     rfun_or_testexpr(_ pexp, List(ctl_pex_lst_h_fun _, ctl_pex_stp_h_fun _, ctl_pex_wstp_h_fun _)))(x0)

  /**
   * primr_testfunc computes the rule argument from the state, and primr_appfunc applies the lemma
   * with that argument. The test must run first because its result is the second argument.
   */
  def ctl_pex_calc_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    
    val rulearg = ctl_pex_calc_dnf0.primr_testfunc(state)
    val rulestate = ctl_pex_calc_dnf0.primr_appfunc(state, rulearg) 

    return rulestate
  }

  /**
   * Same two-call order as ctl_pex_calc_dnf_fun, using the "pex cnf" rule.
   */
  def ctl_pex_calc_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    
    val rulearg = ctl_pex_calc_cnf0.primr_testfunc(state)
    val rulestate = ctl_pex_calc_cnf0.primr_appfunc(state, rulearg) 

    return rulestate
  }

  def ctl_pall_calc_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    
    val rulearg = ctl_pall_calc_dnf0.primr_testfunc(state)
    val rulestate = ctl_pall_calc_dnf0.primr_appfunc(state, rulearg) 

    return rulestate
  }

  def ctl_pall_calc_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    
    val rulearg = ctl_pall_calc_cnf0.primr_testfunc(state)
    val rulestate = ctl_pall_calc_cnf0.primr_appfunc(state, rulearg) 

    return rulestate
  }

  /**
   * The itllet and let handlers rewrite the binding and renormalise the whole result through
   * rfun_seq2. The vl_, rgb and rgd variants differ only in the binding rule they apply.
   */
  def prg_itllet_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itllet_fun _, tl_calc_dnf_fun)(x0)

  def rg_box_itllet_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_itllet_fun _, tl_calc_dnf_fun)(x0)

  def rg_dia_itllet_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_itllet_fun _, tl_calc_dnf_fun)(x0) 

  def prg_itllet_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seq2(prg_itllet_fun _, tl_calc_cnf_fun)(x0)
  }

  def prg_let_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_let_fun _, tl_calc_dnf_fun)(x0)

  def rg_box_let_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_let_fun _, tl_calc_dnf_fun)(x0)

  def rg_dia_let_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_let_fun _, tl_calc_dnf_fun)(x0)

  def prg_let_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seq2(prg_let_fun _, tl_calc_cnf_fun)(x0)
  }

  /**
   * In the vl_ family both por handlers finish with prop_dis_calc_dnf_fun.
   */
  def prg_itlpor_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itlpor_fun _, prop_dis_calc_dnf_fun)(x0)

  def prg_por_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_por_fun _, prop_dis_calc_dnf_fun)(x0)

  /**
   * The box and diamond por handlers finish with prop_con_calc_dnf_fun, while their choose
   * handlers use prop_dis_calc_dnf_fun.
   */
  def rg_box_itlpor_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_itlpor_fun _, prop_con_calc_dnf_fun)(x0)

  def rg_box_por_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_por_fun _, prop_con_calc_dnf_fun)(x0)

  def rg_dia_itlpor_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_itlpor_fun _, prop_con_calc_dnf_fun)(x0)

  def rg_dia_por_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_por_fun _, prop_con_calc_dnf_fun)(x0)

  /**
   * CNF for por uses the same rewrites as DNF and finishes with prop_dis_calc_cnf_fun.
   */
  def prg_itlpor_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itlpor_fun _, prop_dis_calc_cnf_fun)(x0)

  def prg_por_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_por_fun _, prop_dis_calc_cnf_fun)(x0)

  def prg_itlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def prg_chs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_chs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_box_itlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_itlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_box_chs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_chs_fun _, prop_dis_calc_dnf_fun)(x0)

  /**
   * Atomic blocks use the same rewrite for DNF and CNF; only the recursive calculator after
   * rfun_seqpost2 differs, and the box and diamond forms call prg_rgbox_atomic_fun and
   * prg_rgdia_atomic_fun.
   */
  def prg_atomic_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_atomic_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_box_atomic_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_rgbox_atomic_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_dia_atomic_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_rgdia_atomic_fun _, tl_calc_dnf_fun)(x0)
  } 

  def prg_atomic_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_atomic_fun _, tl_calc_cnf_fun)(x0)
  } 

  def rg_box_atomic_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_rgbox_atomic_fun _, tl_calc_cnf_fun)(x0)
  } 

  def rg_dia_atomic_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_rgdia_atomic_fun _, tl_calc_cnf_fun)(x0)
  } 

  def rg_dia_itlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_itlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def prg_itlchs_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_itlchs_fun _, prop_dis_calc_cnf_fun)(x0)

  /**
   * The fullitlchs and fullchs handlers repeat the itlchs and chs pattern: one rewrite, then the
   * disjunction calculator for the requested form.
   */
  def prg_fullitlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_fullitlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_box_fullitlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_fullitlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_dia_fullitlchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_fullitlchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def prg_fullitlchs_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_fullitlchs_fun _, prop_dis_calc_cnf_fun)(x0)

  def prg_fullchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_fullchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_box_fullchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_box_fullchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def rg_dia_fullchs_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(rg_dia_fullchs_fun _, prop_dis_calc_dnf_fun)(x0)

  def prg_fullchs_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(prg_fullchs_fun _, prop_dis_calc_cnf_fun)(x0)

  /**
   * The if statement is simplified, and the result is renormalised as a whole by tl_calc_dnf_fun.
   */
  def prg_if_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_if_simp_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_box_if_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_if_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_dia_if_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_if_fun _, tl_calc_dnf_fun)(x0)
  } 

  /**
   * There are two routes joined by rfun_or2: the posneg rule with tl_calc_cnf_fun on the whole
   * result, or the cnf_new rule with its result normalised part by part by prop_con_traverse_fun.
   */
  def prg_if_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_or2(rfun_seqpost2(prg_if_posneg_fun _, tl_calc_cnf_fun), 
             rfun_seqpost2(prg_if_cnf_new_fun _, prop_con_traverse_fun(tl_calc_cnf_fun)))(x0)
  }

  def prg_itlif_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_itlif_simp_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_box_itlif_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_itlif_fun _, tl_calc_dnf_fun)(x0)
  }
  def rg_dia_itlif_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_itlif_fun _, tl_calc_dnf_fun)(x0)
  }

  def prg_itlif_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_or2(rfun_seqpost2(prg_itlif_posneg_fun _, tl_calc_cnf_fun), 
             rfun_seqpost2(prg_itlif_cnf_new_fun _, prop_con_traverse_fun(tl_calc_cnf_fun)))(x0)
  }

  /**
   * The posneg route renormalises the whole result and is tried first; the dnf_new route traverses
   * the result with prop_dis_traverse_fun.
   */
  def prg_while_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_or2(rfun_seqpost2(prg_while_posneg_fun _, tl_calc_dnf_fun), 
             rfun_seqpost2(prg_while_dnf_new_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun)))(x0)
  } 

  /**
   * The box and diamond while handlers have only the traversing route, with no posneg alternative.
   */
  def rg_box_while_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_whl_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  } 

  def rg_dia_while_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_whl_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  } 

  def prg_itlwhile_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_or2(rfun_seqpost2(prg_itlwhile_posneg_fun _, tl_calc_dnf_fun), 
             rfun_seqpost2(prg_itlwhile_dnf_new_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun)))(x0)
  } 

  def rg_box_itlwhile_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_itlwhl_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  } 

  def rg_dia_itlwhile_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_itlwhl_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)
  } 

  /**
   * prg_call_simp_val_fun runs first through rfun_pre2, then prg_call_fun(true) expands the call
   * and the result is normalised. prg_call_fun(true) _ fixes the first argument list and
   * eta-expands the rest. The CNF version has no pre step.
   */
  def prg_call_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_pre2(prg_call_simp_val_fun _, rfun_seq2(prg_call_fun(true) _, tl_calc_dnf_fun))(x0)
  } 

  def prg_call_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(prg_call_fun(true) _, tl_calc_cnf_fun)(x0)
  } 

  /**
   * Each rely-guarantee basic statement (assign, abort, skip) has one rewrite rule, linked by
   * rfun_seqpost2 to a recursive DNF call.
   */
  def rg_box_assign_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_assign_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_dia_assign_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_assign_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_box_abort_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_abort_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_dia_abort_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_abort_fun _, tl_calc_dnf_fun)(x0)
  }
 
  def rg_box_skip_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_box_skip_fun _, tl_calc_dnf_fun)(x0)
  } 

  def rg_dia_skip_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seqpost2(rg_dia_skip_fun _, tl_calc_dnf_fun)(x0)
  } 

  /**
   * rfun_or1 tries the alternatives in list order. The last applies ltl_alw_fun and then, on the
   * first conjunct only, atom_tau_condp_fun followed by prop_simplifier_ext_fun.
   */
  def ltl_alw_calc_dnf_h_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val alw_dnf1 = rfun_or1(List(ltl_alwev_posneg_fun _, ltl_alwev_fun _, ltl_lt_posneg_fun _, 
		            ltl_alw_pos_fun _, rfun_post2(ltl_alw_fun _, prop_con_lem_1_fun(rfun_seq2(atom_tau_condp_fun _, 
														  prop_simplifier_ext_fun _)))))
    alw_dnf1(x0)
  }

  /**
   * Whichever alternative the helper took, tl_calc_dnf_fun normalises its result again.
   */
  def ltl_alw_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_alw_calc_dnf_h_fun _, tl_calc_dnf_fun _)(x0)

  /**
   * The same alternatives as the DNF helper except that ltl_alw_pos_fun and the first-conjunct
   * simplification are absent.
   */
  def ltl_alw_calc_cnf_h_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val alw_cnf1 = rfun_or1(List(ltl_alwev_posneg_fun _, ltl_alwev_fun _, ltl_lt_posneg_fun _, ltl_alw_fun _))

    alw_cnf1(x0)
  }

  def ltl_alw_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_alw_calc_cnf_h_fun _, tl_calc_cnf_fun _)(x0)

  /**
   * DNF traverses the result of ltl_ev_fun part by part, while the CNF version below renormalises
   * that result as a whole.
   */
  def ltl_ev_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_ev_fun _, prop_dis_traverse_fun(tl_calc_dnf_fun))(x0)

  def ltl_ev_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_ev_fun _, tl_calc_cnf_fun)(x0)

  /**
   * Until goes through ltl_untl_fun for DNF; the CNF helper instead tries ltl_until_posneg_fun and
   * then ltl_untl_cnf_new_fun.
   */
  def ltl_untl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_untl_fun _, tl_calc_dnf_fun _)(x0)

  def ltl_untl_calc_cnf_h_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(ltl_until_posneg_fun _, ltl_untl_cnf_new_fun _)(x0)

  def ltl_untl_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_untl_calc_cnf_h_fun _, tl_calc_cnf_fun _)(x0)

  /**
   * There are five alternatives in order: two length rules, the two posneg rules with 2 before 1,
   * and then relyguar or unls.
   */
  def ltl_unls_calc_dnf_h_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val unls_dnf1 = rfun_or1(List(ltl_lgth_dnf_fun _, ltl_lgth_last_dnf_fun _, ltl_unless_posneg_2_fun _, 
			    ltl_unless_posneg_1_fun _, rfun_or2(ltl_relyguar_fun _, ltl_unls_fun _)))
    unls_dnf1(x0)
  }

  def ltl_unls_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_unls_calc_dnf_h_fun _, tl_calc_dnf_fun(_))(x0)

  /**
   * Compared with the DNF helper, this one has no ltl_lgth_dnf_fun and no relyguar rule, and it
   * tries posneg 1 before posneg 2.
   */
  def ltl_unls_calc_cnf_h_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val unls_cnf1 = rfun_or1(List(ltl_lgth_last_cnf_fun _, ltl_unless_posneg_1_fun _, 
			          ltl_unless_posneg_2_fun _, ltl_unls_cnf_new_fun _))
    unls_cnf1(x0)
  }

  def ltl_unls_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_unls_calc_cnf_h_fun _, tl_calc_cnf_fun(_))(x0)

  /**
   * DNF uses ltl_sus_fun and CNF the separate ltl_sus_cnf_new_fun; both renormalise the result.
   */
  def ltl_sus_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_sus_fun _, tl_calc_dnf_fun _)(x0)

  def ltl_sus_calc_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seqpost2(ltl_sus_cnf_new_fun _, tl_calc_cnf_fun _)(x0)

  /**
   * No recursive call here: the result of the posneg rule or of the dnf_new rule is final. The box
   * and diamond awaits rewrite and then recurse through rfun_seq2.
   */
  def par_awt_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_or2(par_await_posneg_fun _, par_await_dnf_new_fun _)(x0)
  }

  def rg_box_awt_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seq2(rg_box_awt_fun _, tl_calc_dnf_fun _)(x0)
  }

  def rg_dia_awt_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    rfun_seq2(rg_dia_awt_fun _, tl_calc_dnf_fun _)(x0)
  }

  /**
   * The guard requires a program expression whose program satisfies intparp(true,
   * PrecLeftBlocked). The lst, stp and wstp helpers come after the usual lemma, false, disjunction
   * and existential slots and get no recursive call.
   */
  def par_ilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ilvlb_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(true, PrecLeftBlocked), List(par_ilvlb_lst_h_fun _, 
				         par_ilvlb_stp_h_fun _, par_ilvlb_wstp_h_fun _))

    val ilvlb_calc_dnf3 = step_calc_ex_fun(par_ilvlb_lem_fun(tl_calc_dnf_fun), par_ilvlb_false_fun _, 
					   par_ilvlb_dis_fun _, par_ilvlb_ex_fun _, ilvlb_calc_dnf2)
    ilvlb_calc_dnf3(x0)
  }

  /**
   * Box form of the left-blocked case, under the rgboxp guard and with step_calc_all_fun as the
   * outer combinator.
   */
  def rg_box_ilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_ilvlb_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(true, PrecLeftBlocked), List(rg_box_ilvlb_lst_h_fun _, 
					 rg_box_ilvlb_stp_h_fun _, rg_box_ilvlb_wstp_h_fun _))

    val box_ilvlb_calc_dnf3 = step_calc_all_fun(rg_box_ilvlb_lem_fun(tl_calc_dnf_fun), rg_box_ilvlb_false_fun _, 
						rg_box_ilvlb_dis_fun _, rg_box_ilvlb_ex_fun _, box_ilvlb_calc_dnf2)
    box_ilvlb_calc_dnf3(x0)
  }

  def rg_dia_ilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_ilvlb_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(true, PrecLeftBlocked), List(rg_dia_ilvlb_lst_h_fun _, 
					 rg_dia_ilvlb_stp_h_fun _, rg_dia_ilvlb_wstp_h_fun _))

    val dia_ilvlb_calc_dnf3 = step_calc_all_fun(rg_dia_ilvlb_lem_fun(tl_calc_dnf_fun), rg_dia_ilvlb_false_fun _, 
						rg_dia_ilvlb_dis_fun _, rg_dia_ilvlb_ex_fun _, dia_ilvlb_calc_dnf2)
    dia_ilvlb_calc_dnf3(x0)
  }

  /**
   * Right-blocked counterpart, the same shape with PrecRightBlocked and the par_ilvrb_* rules.
   */
  def par_ilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ilvrb_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(true, PrecRightBlocked), List(par_ilvrb_lst_h_fun _,
				         par_ilvrb_stp_h_fun _, par_ilvrb_wstp_h_fun _))

    val ilvrb_calc_dnf3 = step_calc_ex_fun(par_ilvrb_lem_fun(tl_calc_dnf_fun), par_ilvrb_false_fun _, par_ilvrb_dis_fun _, 
					   par_ilvrb_ex_fun _, ilvrb_calc_dnf2)
    ilvrb_calc_dnf3(x0)
  }

  def rg_box_ilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_ilvrb_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(true, PrecRightBlocked), List(rg_box_ilvrb_lst_h_fun _,
					  rg_box_ilvrb_stp_h_fun _, rg_box_ilvrb_wstp_h_fun _))

    val box_ilvrb_calc_dnf3 = step_calc_all_fun(rg_box_ilvrb_lem_fun(tl_calc_dnf_fun), rg_box_ilvrb_false_fun _, 
						rg_box_ilvrb_dis_fun _, rg_box_ilvrb_ex_fun _, box_ilvrb_calc_dnf2)
    box_ilvrb_calc_dnf3(x0)
  }

  def rg_dia_ilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_ilvrb_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(true, PrecRightBlocked), List(rg_dia_ilvrb_lst_h_fun _,
					  rg_dia_ilvrb_stp_h_fun _, rg_dia_ilvrb_wstp_h_fun _))

    val dia_ilvrb_calc_dnf3 = step_calc_all_fun(rg_dia_ilvrb_lem_fun(tl_calc_dnf_fun), rg_dia_ilvrb_false_fun _, 
						rg_dia_ilvrb_dis_fun _, rg_dia_ilvrb_ex_fun _, dia_ilvrb_calc_dnf2)
    dia_ilvrb_calc_dnf3(x0)
  }

    // Five alternatives: lst with recursion, weak step and blocked with a self-recursive
    // traversal, stp alone, and bstp with recursion. par_ilvl_calc_dnf_fun _ is only a function
    // value, so naming it does not call the method. Recursion happens only when that value is
    // applied to a helper's result.
    def par_ilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {

    val ilvl_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(true, PrecLeft), List(rfun_seqpost2(par_ilvl_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(par_ilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_ilvl_calc_dnf_fun _)),
					     rfun_post_lazy(par_ilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_ilvl_calc_dnf_fun _)),
					     par_ilvl_stp_h_fun _, rfun_seqpost2(par_ilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val ilvl_calc_dnf3 = step_calc_ex_fun(par_ilvl_lem_fun(tl_calc_dnf_fun), par_ilvl_false_fun _, par_ilvl_dis_fun _, 
					  par_ilvl_ex_fun _, ilvl_calc_dnf2)
    ilvl_calc_dnf3(x0)
  }

  /**
   * Box form of left interleaving; its weak-step and blocked helpers recurse into
   * rg_box_ilvl_calc_dnf_fun itself.
   */
  def rg_box_ilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {

    val rg_box_ilvl_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(true, PrecLeft), List(rfun_seqpost2(rg_box_ilvl_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_box_ilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_ilvl_calc_dnf_fun _)),
					     rfun_post_lazy(rg_box_ilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_ilvl_calc_dnf_fun _)),
					     rg_box_ilvl_stp_h_fun _, rfun_seqpost2(rg_box_ilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val rg_box_ilvl_calc_dnf3 = step_calc_all_fun(rg_box_ilvl_lem_fun(tl_calc_dnf_fun), rg_box_ilvl_false_fun _,
						  rg_box_ilvl_dis_fun _, rg_box_ilvl_ex_fun _, rg_box_ilvl_calc_dnf2)
    rg_box_ilvl_calc_dnf3(x0)
  }

  def rg_dia_ilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {

    val rg_dia_ilvl_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(true, PrecLeft), List(rfun_seqpost2(rg_dia_ilvl_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_dia_ilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_ilvl_calc_dnf_fun _)),
					     rfun_post_lazy(rg_dia_ilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_ilvl_calc_dnf_fun _)),
					     rg_dia_ilvl_stp_h_fun _, rfun_seqpost2(rg_dia_ilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val rg_dia_ilvl_calc_dnf3 = step_calc_all_fun(rg_dia_ilvl_lem_fun(tl_calc_dnf_fun), rg_dia_ilvl_false_fun _,
						  rg_dia_ilvl_dis_fun _, rg_dia_ilvl_ex_fun _, rg_dia_ilvl_calc_dnf2)
    rg_dia_ilvl_calc_dnf3(x0)
  }

  /**
   * Same shape as left interleaving under PrecRight, with par_ilvr_blck_h_1_fun as the blocked
   * helper.
   */
  def par_ilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {

    val ilvr_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(true, PrecRight), List(rfun_seqpost2(par_ilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(par_ilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_ilvr_calc_dnf_fun _)),
					     rfun_post_lazy(par_ilvr_blck_h_1_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_ilvr_calc_dnf_fun _)),
					     par_ilvr_stp_h_fun _, rfun_seqpost2(par_ilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val ilvr_calc_dnf3 = step_calc_ex_fun(par_ilvr_lem_fun(tl_calc_dnf_fun), par_ilvr_false_fun _, par_ilvr_dis_fun _, 
					  par_ilvr_ex_fun _, ilvr_calc_dnf2)
    ilvr_calc_dnf3(x0)
  }

  def rg_box_ilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {

    val box_ilvr_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(true, PrecRight), List(rfun_seqpost2(rg_box_ilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_box_ilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_ilvr_calc_dnf_fun _)),
					     rfun_post_lazy(rg_box_ilvr_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_ilvr_calc_dnf_fun _)),
					     rg_box_ilvr_stp_h_fun _, rfun_seqpost2(rg_box_ilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val box_ilvr_calc_dnf3 = step_calc_all_fun(rg_box_ilvr_lem_fun(tl_calc_dnf_fun), rg_box_ilvr_false_fun _, 
					       rg_box_ilvr_dis_fun _, rg_box_ilvr_ex_fun _, box_ilvr_calc_dnf2)
    box_ilvr_calc_dnf3(x0)
  }

  def rg_dia_ilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    
    val dia_ilvr_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(true, PrecRight), List(rfun_seqpost2(rg_dia_ilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_dia_ilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_ilvr_calc_dnf_fun _)),
					     rfun_post_lazy(rg_dia_ilvr_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_ilvr_calc_dnf_fun _)),
					     rg_dia_ilvr_stp_h_fun _, rfun_seqpost2(rg_dia_ilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val dia_ilvr_calc_dnf3 = step_calc_all_fun(rg_dia_ilvr_lem_fun(tl_calc_dnf_fun), rg_dia_ilvr_false_fun _, 
					       rg_dia_ilvr_dis_fun _, rg_dia_ilvr_ex_fun _, dia_ilvr_calc_dnf2)
    dia_ilvr_calc_dnf3(x0)
  }

  /**
   * The nested rfun_or2 fixes the order of attempts. The first blocked rule hands over to the
   * right-interleaving calculator and the second to the left one. Otherwise par_ilv_fun splits the
   * formula, the first disjunct going to the left calculator and the second to the right one.
   */
  def par_ilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val ilv_calc_dnf4 = rfun_seq2(par_ilv_blck_1_fun _, par_ilvr_calc_dnf_fun)

    val ilv_calc_dnf5 = rfun_seq2(par_ilv_blck_2_fun _, par_ilvl_calc_dnf_fun)

    val ilv_calc_dnf6 = rfun_seq(List(par_ilv_fun _, prop_dis_lem_1_fun(par_ilvl_calc_dnf_fun), 
			      prop_dis_lem_2_fun(par_ilvr_calc_dnf_fun)))

    val ilv_calc_dnf7 = rfun_or2(rfun_or2(ilv_calc_dnf4, ilv_calc_dnf5), ilv_calc_dnf6)
    ilv_calc_dnf7(x0)
  }


  /**
   * Box counterpart of par_ilv_calc_dnf_fun, reducing to the rg_box left and right interleaving
   * calculators in the same order.
   */
  def rg_box_ilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_ilv_calc_dnf4 = rfun_seq2(rg_box_ilv_blck_1_fun _, rg_box_ilvr_calc_dnf_fun)

    val box_ilv_calc_dnf5 = rfun_seq2(rg_box_ilv_blck_2_fun _, rg_box_ilvl_calc_dnf_fun)

    val box_ilv_calc_dnf6 = rfun_seq(List(rg_box_ilv_fun _, prop_dis_lem_1_fun(rg_box_ilvl_calc_dnf_fun), 
				  prop_dis_lem_2_fun(rg_box_ilvr_calc_dnf_fun)))

    val box_ilv_calc_dnf7 = rfun_or2(rfun_or2(box_ilv_calc_dnf4, box_ilv_calc_dnf5), box_ilv_calc_dnf6)
    box_ilv_calc_dnf7(x0)
  }

  def rg_dia_ilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_ilv_calc_dnf4 = rfun_seq2(rg_dia_ilv_blck_1_fun _, rg_dia_ilvr_calc_dnf_fun)

    val dia_ilv_calc_dnf5 = rfun_seq2(rg_dia_ilv_blck_2_fun _, rg_dia_ilvl_calc_dnf_fun)
    
    val dia_ilv_calc_dnf6 = rfun_seq(List(rg_dia_ilv_fun _, prop_dis_lem_1_fun(rg_dia_ilvl_calc_dnf_fun), 
				  prop_dis_lem_2_fun(rg_dia_ilvr_calc_dnf_fun)))

    val dia_ilv_calc_dnf7 = rfun_or2(rfun_or2(dia_ilv_calc_dnf4, dia_ilv_calc_dnf5), dia_ilv_calc_dnf6)
    dia_ilv_calc_dnf7(x0)
  }

  /**
   * Two last rules recurse, the ss rule is followed only by norm_dnf_simp_1_fun, and two weak-step
   * rules traverse their result with par_spar_calc_dnf_fun itself.
   */
  def par_spar_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val spar_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.sparp, List(rfun_seqpost2(par_spar_lst_1_h_fun _, tl_calc_dnf_fun),
				        rfun_seqpost2(par_spar_lst_2_h_fun _, tl_calc_dnf_fun),
				        rfun_seqpost2(par_spar_ss_h_fun _, norm_dnf_simp_1_fun),
				        rfun_post_lazy(par_spar_wstp_1_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_spar_calc_dnf_fun _)),
				        rfun_post_lazy(par_spar_wstp_2_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(par_spar_calc_dnf_fun _))))

    // Every outer slot allows either component side: rfun_try2 over the _1 and _2 lemmas, rfun_or2
    // for the two false rules, and rfun_try2 for the disjunction and existential rules.
    val spar_calc_dnf3 = step_calc_ex_fun(rfun_try2(par_spar_lem_1_fun(tl_calc_dnf_fun), par_spar_lem_2_fun(tl_calc_dnf_fun)), 
					  rfun_or2(par_spar_false_1_fun _, par_spar_false_2_fun _), rfun_try2(par_spar_dis_1_fun _, 
									   par_spar_dis_2_fun _), 
					  rfun_try2(par_spar_ex_1_fun _, par_spar_ex_2_fun _), spar_calc_dnf2)
    spar_calc_dnf3(x0)
  }

  /**
   * Same shape as par_ilvlb_calc_dnf_fun, with intparp(false, PrecLeftBlocked) in the guard and
   * the nfpar_* rules.
   */
  def nfpar_nfilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val nfilvlb_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(false, PrecLeftBlocked), List(nfpar_nfilvlb_lst_h_fun _,
					   nfpar_nfilvlb_stp_h_fun _, nfpar_nfilvlb_wstp_h_fun _))

    val nfilvlb_calc_dnf3 = step_calc_ex_fun(nfpar_nfilvlb_lem_fun(tl_calc_dnf_fun), nfpar_nfilvlb_false_fun _, 
					     nfpar_nfilvlb_dis_fun _, nfpar_nfilvlb_ex_fun _, nfilvlb_calc_dnf2)
    nfilvlb_calc_dnf3(x0)
  }

  def rg_box_nfilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_nfilvlb_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(false, PrecLeftBlocked), List(rg_box_nfilvlb_lst_h_fun _,
					    rg_box_nfilvlb_stp_h_fun _, rg_box_nfilvlb_wstp_h_fun _))

    val box_nfilvlb_calc_dnf3 = step_calc_all_fun(rg_box_nfilvlb_lem_fun(tl_calc_dnf_fun), rg_box_nfilvlb_false_fun _, 
						  rg_box_nfilvlb_dis_fun _, rg_box_nfilvlb_ex_fun _, box_nfilvlb_calc_dnf2)
    box_nfilvlb_calc_dnf3(x0)
  }

  def rg_dia_nfilvlb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_nfilvlb_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(false, PrecLeftBlocked), List(rg_dia_nfilvlb_lst_h_fun _,
					    rg_dia_nfilvlb_stp_h_fun _, rg_dia_nfilvlb_wstp_h_fun _))

    val dia_nfilvlb_calc_dnf3 = step_calc_all_fun(rg_dia_nfilvlb_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvlb_false_fun _, 
						  rg_dia_nfilvlb_dis_fun _, rg_dia_nfilvlb_ex_fun _, dia_nfilvlb_calc_dnf2)
    dia_nfilvlb_calc_dnf3(x0)
  }

  def nfpar_nfilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val nfilvrb_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(false, PrecRightBlocked), List(nfpar_nfilvrb_lst_h_fun _,
					   nfpar_nfilvrb_stp_h_fun _, nfpar_nfilvrb_wstp_h_fun _))

    val nfilvrb_calc_dnf3 = step_calc_ex_fun(nfpar_nfilvrb_lem_fun(tl_calc_dnf_fun), nfpar_nfilvrb_false_fun _, 
					     nfpar_nfilvrb_dis_fun _, nfpar_nfilvrb_ex_fun _, nfilvrb_calc_dnf2)
    nfilvrb_calc_dnf3(x0)
  }

  def rg_box_nfilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_nfilvrb_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(false, PrecRightBlocked), List(rg_box_nfilvrb_lst_h_fun _,
				           rg_box_nfilvrb_stp_h_fun _, rg_box_nfilvrb_wstp_h_fun _))

    val box_nfilvrb_calc_dnf3 = step_calc_all_fun(rg_box_nfilvrb_lem_fun(tl_calc_dnf_fun), rg_box_nfilvrb_false_fun _, 
						  rg_box_nfilvrb_dis_fun _, rg_box_nfilvrb_ex_fun _, box_nfilvrb_calc_dnf2)
    box_nfilvrb_calc_dnf3(x0)
  }

  def rg_dia_nfilvrb_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_nfilvrb_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(false, PrecRightBlocked), List(rg_dia_nfilvrb_lst_h_fun _,
					    rg_dia_nfilvrb_stp_h_fun _, rg_dia_nfilvrb_wstp_h_fun _))

    val dia_nfilvrb_calc_dnf3 = step_calc_all_fun(rg_dia_nfilvrb_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvrb_false_fun _, 
						  rg_dia_nfilvrb_dis_fun _, rg_dia_nfilvrb_ex_fun _, dia_nfilvrb_calc_dnf2)
    dia_nfilvrb_calc_dnf3(x0)
  }

  /**
   * Mirrors par_ilvl_calc_dnf_fun with intparp(false, PrecLeft), including the self-recursive
   * traversal after the weak-step and blocked helpers.
   */
  def nfpar_nfilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val nfilvl_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(false, PrecLeft), List(rfun_seqpost2(nfpar_nfilvl_lst_h_fun _, tl_calc_dnf_fun),
					   rfun_post_lazy(nfpar_nfilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(nfpar_nfilvl_calc_dnf_fun _)),
					   rfun_post_lazy(nfpar_nfilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(nfpar_nfilvl_calc_dnf_fun _)),
					   nfpar_nfilvl_stp_h_fun _, rfun_seqpost2(nfpar_nfilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val nfilvl_calc_dnf3 = step_calc_ex_fun(nfpar_nfilvl_lem_fun(tl_calc_dnf_fun), nfpar_nfilvl_false_fun _, 
					    nfpar_nfilvl_dis_fun _, nfpar_nfilvl_ex_fun _, nfilvl_calc_dnf2)
    nfilvl_calc_dnf3(x0)
  }

  def rg_box_nfilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_nfilvl_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(false, PrecLeft), List(rfun_seqpost2(rg_box_nfilvl_lst_h_fun _, tl_calc_dnf_fun),
					    rfun_post_lazy(rg_box_nfilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_nfilvl_calc_dnf_fun _)),
					    rfun_post_lazy(rg_box_nfilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_nfilvl_calc_dnf_fun _)),
					    rg_box_nfilvl_stp_h_fun _, rfun_seqpost2(rg_box_nfilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val box_nfilvl_calc_dnf3 = step_calc_all_fun(rg_box_nfilvl_lem_fun(tl_calc_dnf_fun), rg_box_nfilvl_false_fun _, 
						 rg_box_nfilvl_dis_fun _, rg_box_nfilvl_ex_fun _, box_nfilvl_calc_dnf2)
    box_nfilvl_calc_dnf3(x0)
  }

  def rg_dia_nfilvl_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_nfilvl_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(false, PrecLeft), List(rfun_seqpost2(rg_dia_nfilvl_lst_h_fun _, tl_calc_dnf_fun),
					    rfun_post_lazy(rg_dia_nfilvl_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_nfilvl_calc_dnf_fun _)),
					    rfun_post_lazy(rg_dia_nfilvl_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_nfilvl_calc_dnf_fun _)),
					    rg_dia_nfilvl_stp_h_fun _, rfun_seqpost2(rg_dia_nfilvl_bstp_h_fun _, tl_calc_dnf_fun)))

    val dia_nfilvl_calc_dnf3 = step_calc_all_fun(rg_dia_nfilvl_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvl_false_fun _, 
						 rg_dia_nfilvl_dis_fun _, rg_dia_nfilvl_ex_fun _, dia_nfilvl_calc_dnf2)
    dia_nfilvl_calc_dnf3(x0)
  }

  def nfpar_nfilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val nfilvr_calc_dnf2 = rfun_or_testexpr(x => x.varprogexprp && x.prog.intparp(false, PrecRight), List(rfun_seqpost2(nfpar_nfilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(nfpar_nfilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(nfpar_nfilvr_calc_dnf_fun _)),
					     rfun_post_lazy(nfpar_nfilvr_blck_h_1_fun _)(sfun_traverse(prop_dis_traverse_fun _)(nfpar_nfilvr_calc_dnf_fun _)),
					     nfpar_nfilvr_stp_h_fun _, rfun_seqpost2(nfpar_nfilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val nfilvr_calc_dnf3 = step_calc_ex_fun(nfpar_nfilvr_lem_fun(tl_calc_dnf_fun), nfpar_nfilvr_false_fun _, 
					    nfpar_nfilvr_dis_fun _, nfpar_nfilvr_ex_fun _, nfilvr_calc_dnf2)
    nfilvr_calc_dnf3(x0)
  }

  def rg_box_nfilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_nfilvr_calc_dnf2 = rfun_or_testexpr(x => x.rgboxp && x.prog.intparp(false, PrecRight), List(rfun_seqpost2(rg_box_nfilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_box_nfilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_nfilvr_calc_dnf_fun _)),
					     rfun_post_lazy(rg_box_nfilvr_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_box_nfilvr_calc_dnf_fun _)),
					     rg_box_nfilvr_stp_h_fun _, rfun_seqpost2(rg_box_nfilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val box_nfilvr_calc_dnf3 = step_calc_all_fun(rg_box_nfilvr_lem_fun(tl_calc_dnf_fun), rg_box_nfilvr_false_fun _, 
						 rg_box_nfilvr_dis_fun _, rg_box_nfilvr_ex_fun _, box_nfilvr_calc_dnf2)
    box_nfilvr_calc_dnf3(x0)
  }

  def rg_dia_nfilvr_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_nfilvr_calc_dnf2 = rfun_or_testexpr(x => x.rgdiap && x.prog.intparp(false, PrecRight), List(rfun_seqpost2(rg_dia_nfilvr_lst_h_fun _, tl_calc_dnf_fun),
					     rfun_post_lazy(rg_dia_nfilvr_wstp_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_nfilvr_calc_dnf_fun _)),
					     rfun_post_lazy(rg_dia_nfilvr_blck_h_fun _)(sfun_traverse(prop_dis_traverse_fun _)(rg_dia_nfilvr_calc_dnf_fun _)),
					     rg_dia_nfilvr_stp_h_fun _, rfun_seqpost2(rg_dia_nfilvr_bstp_h_fun _, tl_calc_dnf_fun)))

    val dia_nfilvr_calc_dnf3 = step_calc_all_fun(rg_dia_nfilvr_lem_fun(tl_calc_dnf_fun), rg_dia_nfilvr_false_fun _, 
						 rg_dia_nfilvr_dis_fun _, rg_dia_nfilvr_ex_fun _, dia_nfilvr_calc_dnf2)
    dia_nfilvr_calc_dnf3(x0)
  }

  /**
   * Same order of attempts as par_ilv_calc_dnf_fun, reducing to the nfpar left and right
   * interleaving calculators.
   */
  def nfpar_nfilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val nfilv_calc_dnf4 = rfun_seq2(nfpar_nfilv_blck_1_fun _, nfpar_nfilvr_calc_dnf_fun)

    val nfilv_calc_dnf5 = rfun_seq2(nfpar_nfilv_blck_2_fun _, nfpar_nfilvl_calc_dnf_fun)  

    val nfilv_calc_dnf6 = rfun_seq(List(nfpar_nfilv_fun _, prop_dis_lem_1_fun(nfpar_nfilvl_calc_dnf_fun), 
				  prop_dis_lem_2_fun(nfpar_nfilvr_calc_dnf_fun)))

    val nfilv_calc_dnf7 = rfun_or2(rfun_or2(nfilv_calc_dnf4, nfilv_calc_dnf5), nfilv_calc_dnf6)
    nfilv_calc_dnf7(x0)
  }

  def rg_box_nfilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val box_nfilv_calc_dnf4 = rfun_seq2(rg_box_nfilv_blck_1_fun _, rg_box_nfilvr_calc_dnf_fun)

    val box_nfilv_calc_dnf5 = rfun_seq2(rg_box_nfilv_blck_2_fun _, rg_box_nfilvl_calc_dnf_fun)

    val box_nfilv_calc_dnf6 = rfun_seq(List(rg_box_nfilv_fun _, prop_dis_lem_1_fun(rg_box_nfilvl_calc_dnf_fun), 
				  prop_dis_lem_2_fun(rg_box_nfilvr_calc_dnf_fun)))

    val box_nfilv_calc_dnf7 = rfun_or2(rfun_or2(box_nfilv_calc_dnf4, box_nfilv_calc_dnf5), box_nfilv_calc_dnf6)
    box_nfilv_calc_dnf7(x0)
  }

  def rg_dia_nfilv_calc_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val dia_nfilv_calc_dnf4 = rfun_seq2(rg_dia_nfilv_blck_1_fun _, rg_dia_nfilvr_calc_dnf_fun)

    val dia_nfilv_calc_dnf5 = rfun_seq2(rg_dia_nfilv_blck_2_fun _, rg_dia_nfilvl_calc_dnf_fun)  

    val dia_nfilv_calc_dnf6 = rfun_seq(List(rg_dia_nfilv_fun _, prop_dis_lem_1_fun(rg_dia_nfilvl_calc_dnf_fun), 
				  prop_dis_lem_2_fun(rg_dia_nfilvr_calc_dnf_fun)))

    val dia_nfilv_calc_dnf7 = rfun_or2(rfun_or2(dia_nfilv_calc_dnf4, dia_nfilv_calc_dnf5), dia_nfilv_calc_dnf6)
    dia_nfilv_calc_dnf7(x0)
  }

  def tl_calc_dnf_atom_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // tlwithdefinedness is read on every call, while the four hash dispatchers are vals built
    // once when the object is initialised. Switching the option therefore selects the other table
    // at once, with nothing rebuilt. atom_tau_calc_dnf_fun is tried before any operator-specific
    // rule.
    if (tlwithdefinedness) rfun_or2(atom_tau_calc_dnf_fun _, tl_exc_calc_dnf_hashfun)(x0)
    else rfun_or2(atom_tau_calc_dnf_fun _, tl_noexc_calc_dnf_hashfun)(x0)

  /**
   * CNF counterpart: atom_tau_calc_cnf_fun first, then the exc or noexc CNF table, chosen by the
   * same per-call option check.
   */
  def tl_calc_cnf_atom_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    if (tlwithdefinedness) rfun_or2(atom_tau_calc_cnf_fun _, tl_exc_calc_cnf_hashfun)(x0)
    else rfun_or2(atom_tau_calc_cnf_fun _, tl_noexc_calc_cnf_hashfun)(x0)

  /**
   * Thrown as Typeerror, not Cancelerror, so calc_dnf_handle_fun_tlseq does not turn it into fail.
   * The message holds the pretty-printed tlseq_expr of the state.
   */
  def tl_calc_dnf_error_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    throw Typeerror(List("Could not compute dnf of " ++ xpp(x0.st_obj.tlseq_expr)))
  }

  def tl_calc_cnf_error_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    throw Typeerror(List("Could not compute cnf of " ++ xpp(x0.st_obj.tlseq_expr)))
  }

  /**
   * Public DNF entry and the recursive target used throughout the handlers above; it returns the
   * result of tl_calc_dnf_fun0 unchanged.
   */
  def tl_calc_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val res = tl_calc_dnf_fun0(x0) 
    res
  }

  /**
   * The operator dispatch comes first and tl_calc_dnf_error_fun second in rfun_or2, so the error
   * is reached only through that combinator's fallback.
   */
  def tl_calc_dnf_fun0(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_or2(tl_calc_dnf_atom_fun _, tl_calc_dnf_error_fun _)(x0)
  }
  
  /**
   * CNF entry with the same dispatch-then-error structure as tl_calc_dnf_fun0, without a separate
   * wrapper.
   */
  def tl_calc_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_or2(tl_calc_cnf_atom_fun _, tl_calc_cnf_error_fun _)(x0)
  }

}
