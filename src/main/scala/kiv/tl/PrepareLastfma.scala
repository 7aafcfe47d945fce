/*
 * Drives a recursive rewrite of the formula held in a temporal-logic sequent state, choosing one
 * rule per top operator of that formula. prepare_last is the entry point: on every call it reads
 * GlobalOptions.tlwithdefinedness and picks either the plain dispatch table or the exception-aware
 * one, with prepare_last_error_fun as the alternative that throws Typeerror. Most handlers apply
 * one rule function and then hand the pieces it produced back to prepare_last, so the entry point
 * and the handlers are mutually recursive. Program operators come in vl_, rgb_ and rgd_ keyed
 * forms with matching handlers. Compositions, try blocks and interleavings go through
 * step_calc_all_fun with a guarded, ordered list of alternatives.
 */
package kiv.tl
import kiv.expr.Expr
import kiv.prog._
import kiv.printer.Prettyprint._
import kiv.util._
import StrategyFct._
import OperatorFct._
import Prop._
import PropBasic._
import FolBasic._
import CalcDnfCnf._
import HasSteps._
import DL._
import LTL._
import Seqprogs._
import Parprogs._
import RGforall._
import RGasg._
import RGif._
import RGcomp._
import RGbasic._
import RGwhilepstar._
import RGatomic._
import RGchoose._
import RGlet._
import RGtrythrow._
import RGskipabort._
import Rgboxdia._
import RgboxdiaWfpar._
import RgboxdiaNfpar._
import ExcSeqprogs._
import ExcCalcDnfCnf._
import kiv.tl.Assert._
import ITL._
import TLLet._
import TLChoose._
import TryThrow._
import ExcRgboxdia._
import Step._

/**
 * Holds no mutable fields, only function values and methods. Every one of them has type
 * Tlstate[Tlseq] => Tlstate[Tlseq] or the matching method signature, so they can be passed to and
 * combined by rfun_seq2, rfun_or2, rfun_seqpost2 and the other combinators used throughout.
 */
object PrepareLastfma {

  /**
   * Never returns normally. It ignores the state's structure and throws a Typeerror whose single
   * message is the fixed prefix followed by the pretty-printed tlseq_expr of x0.st_obj. The
   * declared result type only lets it stand as the second alternative to rfun_or2 in prepare_last.
   */
  def prepare_last_error_fun(x0:Tlstate[Tlseq]):Tlstate[Tlseq]= {
    // xpp renders the formula that no handler accepted, so the error names the exact subformula
    // where the recursion stopped, not the top-level goal.
    throw Typeerror(List("Could not prepare (last) " + xpp(x0.st_obj.tlseq_expr)))
  }

  /**
   * Built once, when the object is initialised, as a function value for rg box formulas over a
   * composition in the exception setting. Its alternatives, in list order, are: the lastnoexcdnf
   * rule followed by prepare_last; the lastdnf rule followed by prepare_last; the exception step
   * rule alone, with no continuation; and the weak-step rule, whose result is treated as a
   * conjunction.
   */
  val prepare_last_rgbox_comp_exc_basic_fun : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The guard only admits formulas that satisfy rgboxp and whose program satisfies compp; other
    // shapes are not handed to the list below. rfun_or_testexpr receives the alternatives as an
    // ordered List, so reordering them changes which rule is offered first.
    rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.compp,
      List(
        rfun_seq2(excrg_box_lastnoexcdnf_comp_h1_fun, prepare_last _),
        rfun_seq2(excrg_box_lastdnf_comp_h1_fun, prepare_last _),
        exclastrg_box_comp_step_h1_fun _,
        rfun_seqpost2(excrg_box_comp_wstep_h_fun,
                      rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_box_lastdnf_comp_h1_fun, prepare_last _)),
                                prop_con_noenv_lem_2_fun(excrg_box_comp_step_h1_fun)))))
  
  /**
   * Method form of the value above. prepare_last_rgbox_comp_exc passes it eta-expanded as the last
   * argument of step_calc_all_fun. The method body only forwards x0, so the value and the method
   * always behave the same.
   */
  def prepare_last_rgbox_comp_exc_basic(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    prepare_last_rgbox_comp_exc_basic_fun(x0)

  
  /**
   * The diamond counterpart of the box value above, entry for entry: lastnoexcdnf and lastdnf each
   * followed by prepare_last, the exception step rule alone, and the weak step split into two
   * conjunction positions. Changes to one of the two values usually need mirroring in the other.
   */
  val prepare_last_rgdia_comp_exc_basic_fun : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The guard requires rgdiap together with a composition program; a box formula over a
    // composition fails this test even though it has the same program shape.
    rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.compp,
      List(
        rfun_seq2(excrg_dia_lastnoexcdnf_comp_h1_fun, prepare_last _),
        rfun_seq2(excrg_dia_lastdnf_comp_h1_fun, prepare_last _),
        exclastrg_dia_comp_step_h1_fun _,
        rfun_seqpost2(excrg_dia_comp_wstep_h_fun,
                      rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_dia_lastdnf_comp_h1_fun, prepare_last _)),
                                prop_con_noenv_lem_2_fun(excrg_dia_comp_step_h1_fun)))))
  
  /**
   * Forwarding method that prepare_last_rgdia_comp_exc hands to step_calc_all_fun; it adds no
   * behaviour of its own.
   */
  def prepare_last_rgdia_comp_exc_basic(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    prepare_last_rgdia_comp_exc_basic_fun(x0)

  // dispatches on the hash value of the formula's top operator
  val prepare_last0_hashfun:Tlstate[Tlseq] => Tlstate[Tlseq] =
	        // Pairs each Hashval key with its handler. Propositional and quantifier keys recurse
	        // into their subformulas. box, dia and sdia split first and then recurse. last, prime,
	        // dprime and none go to rfun_skip. Program keys come in vl_/rgb_/rgd_ triples.
	        // vl_choose and vl_fullchoose share prepare_last_fullchoose, and the rgb_ and rgd_
	        // choose keys likewise share the fullchoose handlers. Keys for throw, try, forall,
	        // annotated, labeled and lastexc have no entry in this table.
	        hrfun_or(List(
                 (Hashval.hashval_not, prepare_last_not _),
                 (Hashval.hashval_con, prepare_last_con _),
  	         (Hashval.hashval_dis, prepare_last_dis _),
                 (Hashval.hashval_imp, prepare_last_imp _),
                 (Hashval.hashval_ite, prepare_last_ite _),
                 (Hashval.hashval_equiv, prepare_last_equiv _),
                 (Hashval.hashval_all, prepare_last_all _),
                 (Hashval.hashval_ex, prepare_last_ex _),
                 
                 (Hashval.hashval_box, prepare_last_box _),
	         (Hashval.hashval_dia, prepare_last_dia _),
                 (Hashval.hashval_sdia, prepare_last_sdia _),
                 
		 (Hashval.hashval_last, rfun_skip _),
                 (Hashval.hashval_prime, rfun_skip _),
                 (Hashval.hashval_dprime, rfun_skip _),
                 
                 (Hashval.hashval_alw, prepare_last_alw _),
                 (Hashval.hashval_ev, prepare_last_ev _),
	         (Hashval.hashval_until, prepare_last_until _),
                 (Hashval.hashval_unless, prepare_last_unless _),
                 (Hashval.hashval_sustains, prepare_last_sustains _),
                 (Hashval.hashval_snx, prepare_last_snx _),
                 (Hashval.hashval_wnx, prepare_last_wnx _),
                 
                 (Hashval.hashval_pall, ctl_pall_calc_dnf_fun _),
                 (Hashval.hashval_pex, ctl_pex_calc_dnf_fun _),
	                  
		 (Hashval.hashval_tlprefix, prepare_last_tlprefix _),
	         (Hashval.hashval_star, prg_last_star_fun _),
	    
	         (Hashval.hashval_vl_parasg, prg_assign_dnf_new_fun _),
	         (Hashval.hashval_rgb_parasg, prepare_last_rgbox_assign _),
	         (Hashval.hashval_rgd_parasg, prepare_last_rgdia_assign _),

  	         (Hashval.hashval_vl_comp, prepare_last_comp _),
	         (Hashval.hashval_rgb_comp, prepare_last_rgbox_comp _),
	         (Hashval.hashval_rgd_comp, prepare_last_rgdia_comp _),

	         (Hashval.hashval_vl_call, prg_call_calc_dnf_fun _),
	         (Hashval.hashval_rgb_call, prepare_last_rgbox_call _),
	         (Hashval.hashval_rgd_call, prepare_last_rgdia_call _),

 	         (Hashval.hashval_vl_if, prepare_last_if _),
	         (Hashval.hashval_rgb_if, prepare_last_rgbox_if _),
                 (Hashval.hashval_rgd_if, prepare_last_rgdia_if _),
                 (Hashval.hashval_vl_itlif, prepare_last_itlif _),
	         (Hashval.hashval_rgb_itlif, prepare_last_rgbox_itlif _),
                 (Hashval.hashval_rgd_itlif, prepare_last_rgdia_itlif _),

                 (Hashval.hashval_vl_let, prepare_last_let _),
	         (Hashval.hashval_rgb_let, prepare_last_rgbox_let _),
                 (Hashval.hashval_rgd_let, prepare_last_rgdia_let _),
                 (Hashval.hashval_vl_itllet, prepare_last_itllet _),
	         (Hashval.hashval_rgb_itllet, prepare_last_rgbox_itllet _),
                 (Hashval.hashval_rgd_itllet, prepare_last_rgdia_itllet _),

	         (Hashval.hashval_vl_skip, prg_skip_dnf_new_fun _),
	         (Hashval.hashval_rgb_skip, prepare_last_rgbox_skip _),
                 (Hashval.hashval_rgd_skip, prepare_last_rgdia_skip _),
    
	         (Hashval.hashval_vl_abort, prg_abort_dnf_new_fun _),
	         (Hashval.hashval_rgb_abort, prepare_last_rgbox_abort _),
                 (Hashval.hashval_rgd_abort, prepare_last_rgdia_abort _),

                 (Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun _, prepare_last _)),
	         (Hashval.hashval_rgb_exprprog, prepare_last_rgbox_progexpr _),
                 (Hashval.hashval_rgd_exprprog, prepare_last_rgdia_progexpr _),
    
                 (Hashval.hashval_vl_while, prepare_last_while _),
	         (Hashval.hashval_rgb_while, prepare_last_rgbox_while _),
                 (Hashval.hashval_rgd_while, prepare_last_rgdia_while _),
                 (Hashval.hashval_vl_itlwhile, prepare_last_itlwhile _),
	         (Hashval.hashval_rgb_itlwhile, prepare_last_rgbox_itlwhile _),
                 (Hashval.hashval_rgd_itlwhile, prepare_last_rgdia_itlwhile _),

	         (Hashval.hashval_vl_por, prepare_last_por _),
	         (Hashval.hashval_rgb_por, prepare_last_rgbox_por _),
                 (Hashval.hashval_rgd_por, prepare_last_rgdia_por _),
                 (Hashval.hashval_vl_itlpor, prepare_last_itlpor _),
	         (Hashval.hashval_rgb_itlpor, prepare_last_rgbox_itlpor _),
                 (Hashval.hashval_rgd_itlpor, prepare_last_rgdia_itlpor _),

                 (Hashval.hashval_vl_choose, prepare_last_fullchoose _),
	         (Hashval.hashval_rgb_choose, prepare_last_rgbox_fullchoose _),
                 (Hashval.hashval_rgd_choose, prepare_last_rgdia_fullchoose _),
                 (Hashval.hashval_vl_fullchoose, prepare_last_fullchoose _),
	         (Hashval.hashval_rgb_fullchoose, prepare_last_rgbox_fullchoose _),
                 
                 (Hashval.hashval_vl_itlchoose, prepare_last_itlchoose _),
	         
                 (Hashval.hashval_rgd_fullchoose, prepare_last_rgdia_fullchoose _),
                 (Hashval.hashval_rgb_itlchoose, prepare_last_rgbox_itlchoose _),
                 (Hashval.hashval_rgd_itlchoose, prepare_last_rgdia_itlchoose _),
                 (Hashval.hashval_vl_fullitlchoose, prepare_last_fullitlchoose _),
	         (Hashval.hashval_rgb_fullitlchoose, prepare_last_rgbox_fullitlchoose _),
                 (Hashval.hashval_rgd_fullitlchoose, prepare_last_rgdia_fullitlchoose _),
    
 	         (Hashval.hashval_vl_pstar, prg_last_pstar_fun _),
	         (Hashval.hashval_rgb_pstar, prepare_last_rgbox_pstar _),
                 (Hashval.hashval_rgd_pstar, prepare_last_rgdia_pstar _),
	             
  	         (Hashval.hashval_vl_atomic, prepare_last_atomic _),
	         (Hashval.hashval_rgb_atomic, prepare_last_rgbox_atomic _),
                 (Hashval.hashval_rgd_atomic, prepare_last_rgdia_atomic _),
    
	         (Hashval.hashval_vl_pblocked, prg_pblocked_dnf_new_fun _),
	         (Hashval.hashval_rgb_pblocked, prepare_last_rgbox_pblocked _),
                 (Hashval.hashval_rgd_pblocked, prepare_last_rgdia_pblocked _),

 	         (Hashval.hashval_vl_ipar, par_ilv_calc_dnf_fun _),
	         (Hashval.hashval_rgb_ipar, prepare_last_rgbox_ipar  _),
                 (Hashval.hashval_rgd_ipar, prepare_last_rgdia_ipar _),

 	         (Hashval.hashval_vl_iparl, par_ilvl_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparl, prepare_last_rgbox_iparl  _),
                 (Hashval.hashval_rgd_iparl, prepare_last_rgdia_iparl _),

		 (Hashval.hashval_vl_iparr, par_ilvr_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparr, prepare_last_rgbox_iparr  _),
                 (Hashval.hashval_rgd_iparr, prepare_last_rgdia_iparr _),

		 (Hashval.hashval_vl_iparlb, par_ilvlb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparlb, prepare_last_rgbox_iparlb  _),
                 (Hashval.hashval_rgd_iparlb, prepare_last_rgdia_iparlb _),

		 (Hashval.hashval_vl_iparrb, par_ilvrb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparrb, prepare_last_rgbox_iparrb  _),
                 (Hashval.hashval_rgd_iparrb, prepare_last_rgdia_iparrb _),

 	         (Hashval.hashval_vl_nfipar, nfpar_nfilv_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfipar, prepare_last_rgbox_nfipar  _),
                 (Hashval.hashval_rgd_nfipar, prepare_last_rgdia_nfipar _),

 	         (Hashval.hashval_vl_nfiparl, nfpar_nfilvl_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparl, prepare_last_rgbox_nfiparl  _),
                 (Hashval.hashval_rgd_nfiparl, prepare_last_rgdia_nfiparl _),

		 (Hashval.hashval_vl_nfiparr, nfpar_nfilvr_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparr, prepare_last_rgbox_nfiparr  _),
                 (Hashval.hashval_rgd_nfiparr, prepare_last_rgdia_nfiparr _),

		 (Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparlb, prepare_last_rgbox_nfiparlb  _),
                 (Hashval.hashval_rgd_nfiparlb, prepare_last_rgdia_nfiparlb _),
 
		 (Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparrb, prepare_last_rgbox_nfiparrb  _),
                 (Hashval.hashval_rgd_nfiparrb, prepare_last_rgdia_nfiparrb _),
    
		 (Hashval.hashval_vl_await, prepare_last_await _),
	         (Hashval.hashval_rgb_await, prepare_last_rgbox_await _),
                 (Hashval.hashval_rgd_await, prepare_last_rgdia_await _),
                 
                 (Hashval.hashval_none, rfun_skip _)
        ))
  
  // variant of prepare_last0_hashfun for programs with exceptions
  val prepare_last0_exc_hashfun:Tlstate[Tlseq] => Tlstate[Tlseq] =
	        // Same layout as the plain table, with four kinds of change. lastexc joins the skipped
	        // keys. Most program handlers are replaced by _exc or excprg_ counterparts. New
	        // entries cover throw, try, fair and non-fair forall, annotated and labeled; labeled
	        // reuses the annotated handlers. Every interleaving entry (ipar, nfipar and their l,
	        // r, lb and rb forms) keeps the plain handler. The vl_ entries for exprprog and pstar,
	        // tlprefix, star, pall and pex also stay unchanged.
	        hrfun_or(List(
                 (Hashval.hashval_not, prepare_last_not _),
                 (Hashval.hashval_con, prepare_last_con _),
  	         (Hashval.hashval_dis, prepare_last_dis _),
                 (Hashval.hashval_imp, prepare_last_imp _),
                 (Hashval.hashval_ite, prepare_last_ite _),
                 (Hashval.hashval_equiv, prepare_last_equiv _),
                 (Hashval.hashval_all, prepare_last_all _),
                 (Hashval.hashval_ex, prepare_last_ex _),
                 
                 (Hashval.hashval_box, prepare_last_box _),
	         (Hashval.hashval_dia, prepare_last_dia _),
                 (Hashval.hashval_sdia, prepare_last_sdia _),
                 
		 (Hashval.hashval_last, rfun_skip _),
                 (Hashval.hashval_lastexc, rfun_skip _),
                 (Hashval.hashval_prime, rfun_skip _),
                 (Hashval.hashval_dprime, rfun_skip _),
                 
                 (Hashval.hashval_alw, prepare_last_alw _),
                 (Hashval.hashval_ev, prepare_last_ev _),
	         (Hashval.hashval_until, prepare_last_until _),
                 (Hashval.hashval_unless, prepare_last_unless _),
                 (Hashval.hashval_sustains, prepare_last_sustains _),
                 (Hashval.hashval_snx, prepare_last_snx _),
                 (Hashval.hashval_wnx, prepare_last_wnx _),
                 
                 (Hashval.hashval_pall, ctl_pall_calc_dnf_fun _),
                 (Hashval.hashval_pex, ctl_pex_calc_dnf_fun _),
	                  
		 (Hashval.hashval_tlprefix, prepare_last_tlprefix _),
	         (Hashval.hashval_star, prg_last_star_fun _),
	    
	         (Hashval.hashval_vl_parasg, excprg_assign_dnf_new_fun _),
	         (Hashval.hashval_rgb_parasg, prepare_last_rgbox_assign_exc _),
	         (Hashval.hashval_rgd_parasg,prepare_last_rgdia_assign_exc _),

  	         (Hashval.hashval_vl_comp,excitl_comp_calc_dnf_fun _ ),
	         (Hashval.hashval_rgb_comp, prepare_last_rgbox_comp_exc _),
	         (Hashval.hashval_rgd_comp, prepare_last_rgdia_comp_exc _),

    
 	         (Hashval.hashval_vl_if, prepare_last_if_exc _),
	         (Hashval.hashval_rgb_if, prepare_last_rgbox_if_exc _),
                 (Hashval.hashval_vl_itlif, prepare_last_itlif_exc _),
	         (Hashval.hashval_rgb_itlif, prepare_last_rgbox_itlif_exc _),
 
	         (Hashval.hashval_vl_call, excprg_call_calc_dnf_fun _),
	         (Hashval.hashval_rgb_call, prepare_last_rgbox_call_exc _),
    
    
                 (Hashval.hashval_vl_let, prepare_last_let_exc _),
	         (Hashval.hashval_rgb_let, prepare_last_rgbox_let_exc _),
                 (Hashval.hashval_vl_itllet, prepare_last_itllet_exc _),
	         (Hashval.hashval_rgb_itllet, prepare_last_rgbox_itllet_exc _),
                
    
                 (Hashval.hashval_rgd_if, prepare_last_rgdia_if_exc _),
                 (Hashval.hashval_rgd_itlif, prepare_last_rgdia_itlif_exc _),
	         (Hashval.hashval_rgd_call, prepare_last_rgdia_call_exc _),
                 (Hashval.hashval_rgd_let, prepare_last_rgdia_let_exc _),
                 (Hashval.hashval_rgd_itllet, prepare_last_rgdia_itllet_exc _),

	         (Hashval.hashval_vl_skip, excprg_skip_dnf_new_fun _),
	         (Hashval.hashval_rgb_skip, prepare_last_rgbox_skip_exc _),
                 (Hashval.hashval_rgd_skip, prepare_last_rgdia_skip_exc _),
    
	         (Hashval.hashval_vl_abort, excprg_abort_dnf_new_fun _),
	         (Hashval.hashval_rgb_abort, prepare_last_rgbox_abort_exc _),
                 (Hashval.hashval_rgd_abort, prepare_last_rgdia_abort_exc _),
               
    
                 (Hashval.hashval_vl_while, prepare_last_while_exc _),
	         (Hashval.hashval_rgb_while, prepare_last_rgbox_while_exc _),
                 (Hashval.hashval_rgd_while, prepare_last_rgdia_while_exc _),
                 (Hashval.hashval_vl_itlwhile, prepare_last_itlwhile_exc _),
             
	         (Hashval.hashval_rgb_itlwhile, prepare_last_rgbox_itlwhile_exc _),
                 (Hashval.hashval_rgd_itlwhile, prepare_last_rgdia_itlwhile_exc _),


	         (Hashval.hashval_vl_por, prepare_last_por_exc _),
	         (Hashval.hashval_rgb_por, prepare_last_rgbox_por_exc _),
                 (Hashval.hashval_rgd_por, prepare_last_rgdia_por_exc _),
                 (Hashval.hashval_vl_itlpor, prepare_last_itlpor_exc _),
	         (Hashval.hashval_rgb_itlpor, prepare_last_rgbox_itlpor_exc _),
                 (Hashval.hashval_rgd_itlpor, prepare_last_rgdia_itlpor_exc _),

                 
                 (Hashval.hashval_vl_choose, prepare_last_fullchoose_exc _),
	         (Hashval.hashval_rgb_choose, prepare_last_rgbox_fullchoose_exc _),
                 (Hashval.hashval_rgd_choose, prepare_last_rgdia_fullchoose_exc _),
                 (Hashval.hashval_vl_fullchoose, prepare_last_fullchoose_exc _),
	         (Hashval.hashval_rgb_fullchoose, prepare_last_rgbox_fullchoose_exc _),
                 (Hashval.hashval_rgd_fullchoose, prepare_last_rgdia_fullchoose_exc _),
                 
                 (Hashval.hashval_vl_itlchoose, prepare_last_itlchoose_exc _),
                 (Hashval.hashval_rgb_itlchoose, prepare_last_rgbox_itlchoose_exc _),
                 (Hashval.hashval_rgd_itlchoose, prepare_last_rgdia_itlchoose_exc _),
                 (Hashval.hashval_vl_fullitlchoose, prepare_last_fullitlchoose_exc _),
	         (Hashval.hashval_rgb_fullitlchoose, prepare_last_rgbox_fullitlchoose_exc _),
                 (Hashval.hashval_rgd_fullitlchoose, prepare_last_rgdia_fullitlchoose_exc _),

                 (Hashval.hashval_vl_exprprog, rfun_seq2(itl_progexpr_dual_fun _, prepare_last _)),
	         (Hashval.hashval_rgb_exprprog, prepare_last_rgbox_progexpr_exc _),
                 (Hashval.hashval_rgd_exprprog, prepare_last_rgdia_progexpr_exc _),
    
 	         (Hashval.hashval_vl_pstar, prg_last_pstar_fun _),
	         (Hashval.hashval_rgb_pstar, prepare_last_rgbox_pstar_exc _),
                 (Hashval.hashval_rgd_pstar, prepare_last_rgdia_pstar_exc _),
	             
  	         (Hashval.hashval_vl_atomic, prepare_last_atomic_exc _),
	         (Hashval.hashval_rgb_atomic, prepare_last_rgbox_atomic_exc _),
                 (Hashval.hashval_rgd_atomic, prepare_last_rgdia_atomic_exc _),

	         (Hashval.hashval_vl_throw, excprg_throw_fun _),
	         (Hashval.hashval_rgb_throw, prepare_last_rgbox_throw_exc _),
                 (Hashval.hashval_rgd_throw, prepare_last_rgdia_throw_exc _),

    	         (Hashval.hashval_vl_try,excitl_try_calc_dnf_fun _ ),
	         (Hashval.hashval_rgb_try, prepare_last_rgbox_try_exc _),
	         (Hashval.hashval_rgd_try, prepare_last_rgdia_try_exc _),
    
                 (Hashval.hashval_vl_forall_fair, prepare_last_forall_fair_exc _),
	         (Hashval.hashval_rgb_forall_fair, prepare_last_rgbox_forall_fair_exc _),
                 (Hashval.hashval_rgd_forall_fair, prepare_last_rgdia_forall_fair_exc _),
                 (Hashval.hashval_vl_forall_nfair, prepare_last_forall_nfair_exc _),
	         (Hashval.hashval_rgb_forall_nfair, prepare_last_rgbox_forall_nfair_exc _),
                 (Hashval.hashval_rgd_forall_nfair, prepare_last_rgdia_forall_nfair_exc _),
    
	         (Hashval.hashval_vl_pblocked, excprg_pblocked_dnf_new_fun _),
	         (Hashval.hashval_rgb_pblocked, prepare_last_rgbox_pblocked_exc _),
                 (Hashval.hashval_rgd_pblocked,prepare_last_rgdia_pblocked_exc _),

 	         (Hashval.hashval_vl_ipar, par_ilv_calc_dnf_fun _),
	         (Hashval.hashval_rgb_ipar, prepare_last_rgbox_ipar  _),
                 (Hashval.hashval_rgd_ipar, prepare_last_rgdia_ipar _),

 	         (Hashval.hashval_vl_iparl, par_ilvl_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparl, prepare_last_rgbox_iparl  _),
                 (Hashval.hashval_rgd_iparl, prepare_last_rgdia_iparl _),

		 (Hashval.hashval_vl_iparr, par_ilvr_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparr, prepare_last_rgbox_iparr  _),
                 (Hashval.hashval_rgd_iparr, prepare_last_rgdia_iparr _),

		 (Hashval.hashval_vl_iparlb, par_ilvlb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparlb, prepare_last_rgbox_iparlb  _),
                 (Hashval.hashval_rgd_iparlb, prepare_last_rgdia_iparlb _),

		 (Hashval.hashval_vl_iparrb, par_ilvrb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_iparrb, prepare_last_rgbox_iparrb  _),
                 (Hashval.hashval_rgd_iparrb, prepare_last_rgdia_iparrb _),

 	         (Hashval.hashval_vl_nfipar, nfpar_nfilv_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfipar, prepare_last_rgbox_nfipar  _),
                 (Hashval.hashval_rgd_nfipar, prepare_last_rgdia_nfipar _),

 	         (Hashval.hashval_vl_nfiparl, nfpar_nfilvl_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparl, prepare_last_rgbox_nfiparl  _),
                 (Hashval.hashval_rgd_nfiparl, prepare_last_rgdia_nfiparl _),

		 (Hashval.hashval_vl_nfiparr, nfpar_nfilvr_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparr, prepare_last_rgbox_nfiparr  _),
                 (Hashval.hashval_rgd_nfiparr, prepare_last_rgdia_nfiparr _),

		 (Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparlb, prepare_last_rgbox_nfiparlb  _),
                 (Hashval.hashval_rgd_nfiparlb, prepare_last_rgdia_nfiparlb _),
 
		 (Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_calc_dnf_fun _),
	         (Hashval.hashval_rgb_nfiparrb, prepare_last_rgbox_nfiparrb  _),
                 (Hashval.hashval_rgd_nfiparrb, prepare_last_rgdia_nfiparrb _),

		 (Hashval.hashval_vl_annotated, prepare_last_annotated_exc _),
	         (Hashval.hashval_rgb_annotated, prepare_last_rgbox_annotated_exc _),
                 (Hashval.hashval_rgd_annotated, prepare_last_rgdia_annotated_exc _),

		 (Hashval.hashval_vl_labeled, prepare_last_annotated_exc _),
	         (Hashval.hashval_rgb_labeled, prepare_last_rgbox_annotated_exc _),
                 (Hashval.hashval_rgd_labeled, prepare_last_rgdia_annotated_exc _),
    
		 (Hashval.hashval_vl_await, prepare_last_await_exc _),
	         (Hashval.hashval_rgb_await, prepare_last_rgbox_await_exc _),
                 (Hashval.hashval_rgd_await, prepare_last_rgdia_await_exc _),
                 
                 (Hashval.hashval_none, rfun_skip _)		 
        ))
  
  /**
   * Every handler re-enters here, so the flag is read again at each level of the recursion rather
   * than once per top-level call. Trace for A ∧ B with the flag off: prepare_last, then
   * prepare_last0, where prepare_atom_fun is offered first and then the table. The hashval_con
   * entry leads to prepare_last_con, which calls prepare_last on A and on B. If no alternative
   * accepts a subformula, the Typeerror names that subformula.
   */
  def prepare_last(tlst:Tlstate[Tlseq]):Tlstate[Tlseq]=
    // A true flag routes through prepare_last0_exc and thus the table that knows lastexc, throw,
    // try, forall and annotated programs.
    if(GlobalOptions.tlwithdefinedness)
      rfun_or2(prepare_last0_exc _, prepare_last_error_fun _)(tlst)  
    else 
      // A false flag uses the plain table. Formulas whose keys appear only in the exception table
      // find no entry there.
      rfun_or2(prepare_last0 _, prepare_last_error_fun _)(tlst)
  
  /**
   * prepare_atom_fun is placed before the operator table in rfun_or2, so it is offered each
   * formula before any operator handler.
   */
  def prepare_last0(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_or2(prepare_atom_fun _, prepare_last0_hashfun)(x0)

  /**
   * Same order as prepare_last0: atoms are offered first, then the exception-aware table.
   */
  def prepare_last0_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_or2(prepare_atom_fun _, prepare_last0_exc_hashfun)(x0)

  
  
  /**
   * prop_not_lem_fun receives prepare_last as the function it applies, so the negated formula goes
   * through the same dispatcher.
   */
  def prepare_last_not(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    prop_not_lem_fun(prepare_last)(x0)
  
  /**
   * rfun_seq2 composes exactly two functions. The _1 wrapper applies prepare_last at the first
   * conjunct position, then the _2 wrapper applies it at the second, so both operands are prepared
   * in turn.
   */
  def prepare_last_con(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prop_con_noenv_lem_1_fun(prepare_last _), prop_con_noenv_lem_2_fun(prepare_last _))(x0)
  
  /**
   * Same two-position pattern as conjunction, using the disjunction lemma wrappers.
   */
  def prepare_last_dis(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _))(x0) 
    
  /**
   * Implication uses the same two-position pattern. Here prepare_last is applied at the antecedent
   * position and then at the consequent position.
   */
  def prepare_last_imp(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prop_imp_noenv_lem_1_fun(prepare_last _), prop_imp_noenv_lem_2_fun(prepare_last _))(x0)
  
  /**
   * Three lemma positions are needed, and rfun_seq2 takes only two functions, so the second and
   * third are nested in an inner rfun_seq2. The order is lemma 1, then 2, then 3.
   */
  def prepare_last_ite(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prop_ite_lem_1_fun(prepare_last _), rfun_seq2(prop_ite_lem_2_fun(prepare_last _), prop_ite_lem_3_fun(prepare_last _)))(x0)
  
  /**
   * Equivalence is handled at two positions, like conjunction, using the equivalence lemma
   * wrappers.
   */
  def prepare_last_equiv(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prop_equiv_noenv_lem_1_fun(prepare_last _), prop_equiv_noenv_lem_2_fun(prepare_last _))(x0)
  
  /**
   * fol_all_lem_fun takes prepare_last as the function for the quantified body. No extra step
   * precedes it.
   */
  def prepare_last_all(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    fol_all_lem_fun(prepare_last)(x0)
  
  /**
   * Also reached directly from prepare_last_itllet and prepare_last_itllet_exc, which skip the
   * table and land here.
   */
  def prepare_last_ex(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    fol_ex_lem_fun(prepare_last)(x0)
  
  /**
   * dl_box_split_fun rewrites the box first. Whatever it yields is dispatched again from the top
   * through prepare_last.
   */
  def prepare_last_box(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(dl_box_split_fun _, prepare_last _)(x0)
 
  /**
   * Same split-then-redispatch pattern as box, for dia.
   */
  def prepare_last_dia(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(dl_dia_split_fun _, prepare_last _)(x0)
   
  /**
   * Same split-then-redispatch pattern as box, for sdia.
   */
  def prepare_last_sdia(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(dl_sdia_split_fun _, prepare_last _)(x0)
  
  /**
   * Each ltl_lst_ rule here rewrites its temporal operator, and the whole result is sent back once
   * to prepare_last.
   */
  def prepare_last_alw(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_alw_fun _, prepare_last _)(x0)
  
  /**
   * Same rewrite-then-redispatch pattern, using the ev rule.
   */
  def prepare_last_ev(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_ev_fun _, prepare_last _)(x0)
  
  /**
   * Unlike unless, the result of the until rule is handed to prepare_last as a whole, not position
   * by position.
   */
  def prepare_last_until(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_untl_fun _, prepare_last _)(x0)
  
  /**
   * rfun_seq takes a List so that three steps can run in order: the unless rule, then prepare_last
   * at the first disjunct position, then at the second.
   */
  def prepare_last_unless(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(ltl_lst_unls_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)

  /**
   * The sustains rule is followed by one redispatch of its whole result.
   */
  def prepare_last_sustains(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_sus_fun _, prepare_last _)(x0)
  
  /**
   * Weak next: rewrite, then one redispatch of the result.
   */
  def prepare_last_wnx(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_wnx_fun _, prepare_last _)(x0)
  
  /**
   * Strong next: rewrite, then one redispatch of the result.
   */
  def prepare_last_snx(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(ltl_lst_snx_fun _, prepare_last _)(x0)
 
  /**
   * itl_tlprefix_lst_fun rewrites the prefix operator, and its output is dispatched again by
   * prepare_last.
   */
  def prepare_last_tlprefix(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(itl_tlprefix_lst_fun _, prepare_last _)(x0)
 
  /**
   * After lst_comp_fun, prepare_last is applied at each of the two conjunct positions in turn.
   * This requires the rule's result to expose a conjunction at those positions.
   */
  def prepare_last_comp(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(lst_comp_fun _, prop_con_noenv_lem_1_fun(prepare_last _), prop_con_noenv_lem_2_fun(prepare_last _)))(x0)
  
  /**
   * After prg_if_fun, four positions are prepared in order. First the two conjuncts of the first
   * disjunct. Then the first conjunct of the second disjunct, wrapped in prop_not_lem_fun so that
   * prepare_last acts inside a negation. Then the second conjunct of the second disjunct.
   */
  def prepare_last_if(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(prg_if_fun _, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_last _)), 
    prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_last _)), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_last _))))(x0)

  /**
   * Runs excprg_if_fun, then passes the same four-position sequence as a single function to
   * excprg_enter_exception_dis_fun. The positions are therefore addressed within whatever part
   * that wrapper selects, not at the top of the result.
   */
  def prepare_last_if_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_if_fun, excprg_enter_exception_dis_fun(rfun_seq(List(prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_last _)), 
    prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_last _)), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_last _))))))(x0)
  
  /**
   * Same four-position layout as the plain if, preceded by prg_itlif_fun instead of prg_if_fun.
   */
  def prepare_last_itlif(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(prg_itlif_fun _, prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_last _)), 
    prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_last _)), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_last _))))(x0)

  /**
   * Combines the itlif rule with the same exception wrapper and four-position sequence as
   * prepare_last_if_exc.
   */
  def prepare_last_itlif_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_itlif_fun, excprg_enter_exception_dis_fun(rfun_seq(List(prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_1_fun(prepare_last _)), 
    prop_dis_noenv_lem_1_fun(prop_con_noenv_lem_2_fun(prepare_last _)), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))), 
    prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_last _))))))(x0)
  
  /**
   * Delegates entirely to prg_last_whl_fun; no redispatch through prepare_last follows here.
   */
  def prepare_last_while(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    prg_last_whl_fun(x0)
  
  /**
   * Delegates entirely to excprg_last_whl_fun, with no continuation added here.
   */
  def prepare_last_while_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    excprg_last_whl_fun(x0)

  /**
   * The continuation runs under prop_not_lem_fun, so prepare_last is applied inside a negation.
   * The _exc variant below calls prepare_last directly on the rule's result instead.
   */
  def prepare_last_itlwhile(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prg_last_itlwhl_fun _, prop_not_lem_fun(prepare_last _))(x0)

  /**
   * excprg_last_itlwhl_fun followed by a plain redispatch of its output.
   */
  def prepare_last_itlwhile_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_last_itlwhl_fun, prepare_last _)(x0)
  
  /**
   * The continuation is prepare_last_ex, the existential handler, so the rule's result is treated
   * as an existential without consulting the table.
   */
  def prepare_last_itllet(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(prg_itllet_fun _, prepare_last_ex _)(x0)

  /**
   * The existential handler runs inside excprg_enter_exception_dis_fun after the exception-aware
   * itllet rule.
   */
  def prepare_last_itllet_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excprg_itllet_dnf_fun _, excprg_enter_exception_dis_fun(prepare_last_ex _))(x0)
  
  /**
   * Delegates entirely to prg_last_let_fun.
   */
  def prepare_last_let(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    prg_last_let_fun(x0)

  /**
   * Delegates entirely to excprg_last_let_fun.
   */
  def prepare_last_let_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excprg_last_let_fun(x0)
  
  /**
   * rfun_seqpost2 rather than rfun_seq2 combines the atomic rule with prepare_last. The same
   * combinator is used for all the atomic, annotated, progexpr, pstar and rg await handlers.
   */
  def prepare_last_atomic(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(prg_atomic_fun _ ,prepare_last _)(x0)

  /**
   * Same as prepare_last_atomic but with the exception-aware atomic rule.
   */
  def prepare_last_atomic_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excprg_atomic_fun _ ,prepare_last _)(x0)
  
  /**
   * Three positions follow prg_itlchs_fun: the first disjunct through prepare_last; the first
   * conjunct of the second disjunct through prepare_last under a negation; and the second conjunct
   * of the second disjunct through prg_abort_dnf_new_fun, not prepare_last.
   */
  def prepare_last_itlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(prg_itlchs_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), 
           prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))),
           prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prg_abort_dnf_new_fun _))))(x0)
        
  /**
   * Instead of fixed positions, prop_dis_traverse_fun applies prepare_last across the disjunction
   * that the exception rule produced.
   */
  def prepare_last_itlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_itlchs_fun , prop_dis_traverse_fun(prepare_last _))(x0)
  
  /**
   * Same three-position layout as itlchoose, except that the last position also goes back through
   * prepare_last.
   */
  def prepare_last_fullitlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(prg_fullitlchs_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), 
             prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_1_fun(prop_not_lem_fun(prepare_last _))),
             prop_dis_noenv_lem_2_fun(prop_con_noenv_lem_2_fun(prepare_last _))))(x0)

  /**
   * Traverses the disjunction from excprg_fullitlchs_fun with prepare_last, like the itlchoose
   * exception handler.
   */
  def prepare_last_fullitlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_fullitlchs_fun, prop_dis_traverse_fun(prepare_last _))(x0)
  
  /**
   * Shared by the vl_choose and vl_fullchoose keys; it delegates wholly to prg_last_fullchs_fun.
   */
  def prepare_last_fullchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    prg_last_fullchs_fun(x0)

  /**
   * Shared by both choose keys in the exception table.
   */
  def prepare_last_fullchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excprg_last_fullchs_fun(x0)

  /**
   * Bound to both vl_annotated and vl_labeled in the exception table, so both program forms follow
   * prg_annotated_fun and then a redispatch.
   */
  def prepare_last_annotated_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(prg_annotated_fun _ ,prepare_last _)(x0)

  /**
   * Box form shared by the rgb_annotated and rgb_labeled keys.
   */
  def prepare_last_rgbox_annotated_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_box_annotated_fun _ ,prepare_last _)(x0)

  /**
   * Diamond form shared by the rgd_annotated and rgd_labeled keys.
   */
  def prepare_last_rgdia_annotated_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_dia_annotated_fun _ ,prepare_last _)(x0)

  /**
   * par_awt_lst_fun rewrites the await, then prepare_last dispatches the result.
   */
  def prepare_last_await(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(par_awt_lst_fun _, prepare_last _)(x0)

  /**
   * Same as prepare_last_await, but the redispatch runs inside excprg_enter_exception_dis_fun.
   */
  def prepare_last_await_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excprg_awt_lst_fun _, excprg_enter_exception_dis_fun(prepare_last _))(x0)
    
  /**
   * After the itlpor rule, prepare_last runs on each of the two disjunct positions in order.
   */
  def prepare_last_itlpor(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq(List(prg_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), 
           prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)
    
  /**
   * Same two disjunct positions, after the exception-aware itlpor rule.
   */
  def prepare_last_itlpor_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq(List(excprg_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), 
           prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)

  /**
   * Delegates entirely to prg_last_por_fun.
   */
  def prepare_last_por(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    prg_last_por_fun(x0)

  /**
   * Delegates entirely to excprg_last_por_fun.
   */
  def prepare_last_por_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excprg_last_por_fun(x0)
 
  /**
   * The assignment handlers below each forward to a single rule, with no continuation.
   */
  def prepare_last_rgbox_assign(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rg_box_last_assign_fun(x0)

  def prepare_last_rgbox_assign_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    excrg_box_last_assign_fun(x0)

  def prepare_last_rgdia_assign(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rg_dia_last_assign_fun(x0)

  def prepare_last_rgdia_assign_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    excrg_dia_last_assign_fun(x0)

  /**
   * The plain box if uses only rg_box_last_if_fun. Its exception form at prepare_last_rgbox_if_exc
   * adds a redispatch of the rule's result.
   */
  def prepare_last_rgbox_if(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rg_box_last_if_fun(x0)

  /**
   * excrg_box_last_if_fun is passed without an underscore, as an existing function value, then
   * followed by prepare_last.
   */
  def prepare_last_rgbox_if_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excrg_box_last_if_fun, prepare_last _)(x0)

  /**
   * Single-rule diamond if, with no redispatch.
   */
  def prepare_last_rgdia_if(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_dia_last_if_fun(x0)

  /**
   * Redispatches the result of the exception-aware diamond if rule.
   */
  def prepare_last_rgdia_if_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_last_if_fun, prepare_last _)(x0)
  
  /**
   * The itlif handlers for box and diamond, plain and exception, all follow the pattern of rule
   * then prepare_last.
   */
  def prepare_last_rgbox_itlif(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_itlif_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_itlif_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_itlif_fun, prepare_last _)(x0)

  def prepare_last_rgdia_itlif(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_itlif_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_itlif_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_itlif_fun, prepare_last _)(x0)
  
  /**
   * Plain box while: one rule, no continuation.
   */
  def prepare_last_rgbox_while(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_box_last_whl_fun(x0)

  /**
   * The exception box while adds prepare_last after its rule.
   */
  def prepare_last_rgbox_while_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_last_whl_fun, prepare_last _)(x0)

  /**
   * Box atomic: prg_rgbox_atomic_fun combined with prepare_last through rfun_seqpost2.
   */
  def prepare_last_rgbox_atomic(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seqpost2(prg_rgbox_atomic_fun _, prepare_last _)(x0)

  /**
   * Box atomic with the exception-aware rule, combined through rfun_seqpost2 as in the plain form.
   */
  def prepare_last_rgbox_atomic_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seqpost2(excprg_rgbox_atomic_fun, prepare_last _)(x0)

  /**
   * Diamond atomic: prg_rgdia_atomic_fun combined with prepare_last through rfun_seqpost2.
   */
  def prepare_last_rgdia_atomic(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seqpost2(prg_rgdia_atomic_fun _, prepare_last _)(x0)

  /**
   * Diamond atomic with the exception-aware rule, combined through rfun_seqpost2.
   */
  def prepare_last_rgdia_atomic_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seqpost2(excprg_rgdia_atomic_fun, prepare_last _)(x0)
  
  /**
   * Plain diamond while: one rule, no continuation.
   */
  def prepare_last_rgdia_while(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_dia_last_whl_fun(x0)

  /**
   * The exception diamond while adds prepare_last after its rule.
   */
  def prepare_last_rgdia_while_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_last_whl_fun, prepare_last _)(x0)
  
  /**
   * Box itlwhile: rule, then redispatch.
   */
  def prepare_last_rgbox_itlwhile(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_itlwhl_fun _, prepare_last _)(x0)

  /**
   * Exception box itlwhile: rule, then redispatch.
   */
  def prepare_last_rgbox_itlwhile_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_itlwhl_fun, prepare_last _)(x0)

  /**
   * Diamond itlwhile: rule, then redispatch.
   */
  def prepare_last_rgdia_itlwhile(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_itlwhl_fun _, prepare_last _)(x0)

  /**
   * Exception diamond itlwhile: rule, then redispatch.
   */
  def prepare_last_rgdia_itlwhile_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_itlwhl_fun, prepare_last _)(x0)
  
  /**
   * Box and diamond calls use the same prg_call_fun(true) rule, so any change to how rg calls are
   * unfolded affects both handlers.
   */
  def prepare_last_rgbox_call(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prg_call_fun(true) _, prepare_last _)(x0)

  /**
   * excprg_call_fun is applied to (true, None). The same arguments appear in the diamond form.
   */
  def prepare_last_rgbox_call_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_call_fun(true, None) _, prepare_last _)(x0)

  /**
   * Same body as prepare_last_rgbox_call. The rgd_call key shares the rule but keeps a separate
   * method.
   */
  def prepare_last_rgdia_call(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(prg_call_fun(true) _, prepare_last _)(x0)

  /**
   * Same body as prepare_last_rgbox_call_exc.
   */
  def prepare_last_rgdia_call_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excprg_call_fun(true, None) _, prepare_last _)(x0)
  
  /**
   * The itllet handlers for box and diamond each apply their rule, then redispatch with
   * prepare_last.
   */
  def prepare_last_rgbox_itllet(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(rg_box_itllet_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_itllet_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excrg_box_itllet_fun, prepare_last _)(x0)

  def prepare_last_rgdia_itllet(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(rg_dia_itllet_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_itllet_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_itllet_fun, prepare_last _)(x0)
  
  /**
   * The let handlers for box and diamond each forward to one rule, in both plain and exception
   * forms.
   */
  def prepare_last_rgbox_let(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rg_box_last_let_fun(x0)

  def prepare_last_rgbox_let_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    excrg_box_last_let_fun(x0)

  def prepare_last_rgdia_let(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rg_dia_last_let_fun(x0)

  def prepare_last_rgdia_let_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    excrg_dia_last_let_fun(x0)
  
  /**
   * itlchoose under box or diamond: rule, then redispatch of the result as a whole, unlike the
   * position-wise vl_ handler.
   */
  def prepare_last_rgbox_itlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_itlchs_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_itlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_itlchs_fun, prepare_last _)(x0)

  def prepare_last_rgdia_itlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_itlchs_fun _, prepare_last _)(x0) 

  def prepare_last_rgdia_itlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_itlchs_fun, prepare_last _)(x0) 
  
  /**
   * fullitlchoose under box or diamond follows the same rule-then-redispatch pattern.
   */
  def prepare_last_rgbox_fullitlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_fullitlchs_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_fullitlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_fullitlchs_fun, prepare_last _)(x0)

  def prepare_last_rgdia_fullitlchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_fullitlchs_fun _, prepare_last _)(x0)
  
  def prepare_last_rgdia_fullitlchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_fullitlchs_fun, prepare_last _)(x0)

  /**
   * The fullchoose handlers for box and diamond forward to a single rule. Each serves both the
   * choose and the fullchoose key of its modality.
   */
  def prepare_last_rgbox_fullchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_box_last_fullchs_fun(x0)

  def prepare_last_rgbox_fullchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_box_last_fullchs_fun(x0)

  def prepare_last_rgdia_fullchoose(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_dia_last_fullchs_fun(x0) 

  def prepare_last_rgdia_fullchoose_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_dia_last_fullchs_fun(x0) 
  
  /**
   * Throw under box: excrg_box_throw_fun, then redispatch. The throw handlers are reachable only
   * from the exception table.
   */
  def prepare_last_rgbox_throw_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excrg_box_throw_fun, prepare_last _)(x0)
  
  /**
   * Throw under diamond: exception rule, then redispatch.
   */
  def prepare_last_rgdia_throw_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq2(excrg_dia_throw_fun, prepare_last _)(x0)
  
  /**
   * The pblocked handlers for box and diamond are each a rule followed by prepare_last.
   */
  def prepare_last_rgbox_pblocked(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_pblocked_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_pblocked_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_pblocked_fun, prepare_last _)(x0)

  def prepare_last_rgdia_pblocked(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_pblocked_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_pblocked_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_pblocked_fun, prepare_last _)(x0)
  
  /**
   * The skip handlers for box and diamond are each a rule followed by prepare_last.
   */
  def prepare_last_rgbox_skip(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_box_skip_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_skip_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_box_skip_fun, prepare_last _)(x0)

  def prepare_last_rgdia_skip(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(rg_dia_skip_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_skip_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seq2(excrg_dia_skip_fun, prepare_last _)(x0)
  
  /**
   * The abort handlers forward to one rule each, with no continuation.
   */
  def prepare_last_rgbox_abort(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_box_last_abort_fun(x0)

  def prepare_last_rgbox_abort_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_box_last_abort_fun(x0)

  def prepare_last_rgdia_abort(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_dia_last_abort_fun(x0)

  def prepare_last_rgdia_abort_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_dia_last_abort_fun(x0)
  
  /**
   * The progexpr dual rule and prepare_last are combined through rfun_seqpost2, for box and
   * diamond and both settings.
   */
  def prepare_last_rgbox_progexpr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_box_progexpr_dual_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_progexpr_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_box_progexpr_dual_fun _, prepare_last _)(x0)
  
  def prepare_last_rgdia_progexpr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_dia_progexpr_dual_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_progexpr_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_dia_progexpr_dual_fun _, prepare_last _)(x0)
  
  /**
   * pstar under box or diamond: rule combined with prepare_last through rfun_seqpost2.
   */
  def prepare_last_rgbox_pstar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_box_pstar_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_pstar_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_box_pstar_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_pstar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_dia_pstar_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_pstar_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_dia_pstar_fun _, prepare_last _)(x0)

  /**
   * The await handlers under box or diamond combine the last-await rule with prepare_last through
   * rfun_seqpost2.
   */
  def prepare_last_rgbox_await(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_box_last_awt_fun _, prepare_last _)(x0)

  def prepare_last_rgbox_await_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_box_last_awt_fun _, prepare_last _)(x0)

  def prepare_last_rgdia_await(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(rg_dia_last_awt_fun _, prepare_last _)(x0)
  
  def prepare_last_rgdia_await_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_seqpost2(excrg_dia_last_awt_fun _, prepare_last _)(x0)
  
  /**
   * Like the vl_ itlpor handler: the rg itlpor rule, then prepare_last at the first and then the
   * second disjunct position.
   */
  def prepare_last_rgbox_itlpor(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(rg_box_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)

  def prepare_last_rgbox_itlpor_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(excrg_box_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)

  def prepare_last_rgdia_itlpor(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(rg_dia_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)

  def prepare_last_rgdia_itlpor_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    rfun_seq(List(excrg_dia_itlpor_fun _, prop_dis_noenv_lem_1_fun(prepare_last _), prop_dis_noenv_lem_2_fun(prepare_last _)))(x0)
  
  /**
   * The por handlers under box and diamond forward to one rule each.
   */
  def prepare_last_rgbox_por(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_box_last_por_fun(x0)

  def prepare_last_rgbox_por_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_box_last_por_fun(x0)

  def prepare_last_rgdia_por(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rg_dia_last_por_fun(x0)

  def prepare_last_rgdia_por_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    excrg_dia_last_por_fun(x0)

  /**
   * step_calc_all_fun takes five arguments: the lem helper, built here over tl_calc_dnf_fun rather
   * than prepare_last; the false, dis and ex helpers; and a guarded list for a single rg box
   * composition. The list tries lastdnf and step_last, each followed by prepare_last, then the
   * step rule alone. The weak step is split into two conjunction positions, the first rerunning
   * lastdnf plus prepare_last and the second taking the step rule.
   */
  def prepare_last_rgbox_comp(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_comp_lem_fun(tl_calc_dnf_fun _), rg_box_comp_false_fun _, rg_box_comp_dis_fun _, rg_box_comp_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.compp,
                        List(
                               rfun_seq2(rg_box_lastdnf_comp_h1_fun _, prepare_last _),                      
                               rfun_seq2(rg_box_comp_step_last_h1_fun _, prepare_last _),
                               rg_box_comp_step_h1_fun _,
                               rfun_seqpost2(rg_box_comp_wstep_h_fun,
                                             rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(rg_box_lastdnf_comp_h1_fun _, prepare_last _)),
                                               prop_con_noenv_lem_2_fun(rg_box_comp_step_h1_fun))))))(x0)
  
  /**
   * Uses the exception helpers for the lem, false, dis and ex arguments, and the shared basic
   * value as the per-formula handler. The only structural difference from the plain form is the
   * lastnoexcdnf alternative in place of step_last.
   */
  def prepare_last_rgbox_comp_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(excrg_box_comp_lem_fun(tl_calc_dnf_fun _), excrg_box_comp_false_fun _, 
                         excrg_box_comp_dis_fun _, excrg_box_comp_ex_fun _,
                         prepare_last_rgbox_comp_exc_basic _)(x0) 
  
  /**
   * Diamond mirror of prepare_last_rgbox_comp. The guard requires rgdiap and a composition, and
   * each helper is the rg_dia_ counterpart.
   */
  def prepare_last_rgdia_comp(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_comp_lem_fun(tl_calc_dnf_fun _), rg_dia_comp_false_fun _, rg_dia_comp_dis_fun _, rg_dia_comp_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.compp,
                        List(
                               rfun_seq2(rg_dia_lastdnf_comp_h1_fun _, prepare_last _),                      
                               rfun_seq2(rg_dia_comp_step_last_h1_fun _, prepare_last _),
                               rg_dia_comp_step_h1_fun _,
                               rfun_seqpost2(rg_dia_comp_wstep_h_fun,
                                             rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(rg_dia_lastdnf_comp_h1_fun _, prepare_last _)),
                                               prop_con_noenv_lem_2_fun(rg_dia_comp_step_h1_fun))))))(x0)
  
  /**
   * Diamond composition in the exception setting; same shape as the box form, with
   * prepare_last_rgdia_comp_exc_basic as the handler.
   */
  def prepare_last_rgdia_comp_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(excrg_dia_comp_lem_fun(tl_calc_dnf_fun _), excrg_dia_comp_false_fun _, 
                         excrg_dia_comp_dis_fun _, excrg_dia_comp_ex_fun _,
                         prepare_last_rgdia_comp_exc_basic _)(x0) 
  
  /**
   * Guard: rg box over a try-catch program. The seven alternatives, in order, are lastdnf, the op,
   * any and no lastexc step rules and step_last, each followed by prepare_last; then the step rule
   * alone; then the weak step, with lastdnf plus prepare_last on the first conjunct and the step
   * rule on the second.
   */
  def prepare_last_rgbox_try_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(excrg_box_try_lem_fun(tl_calc_dnf_fun _), excrg_box_try_false_fun _, 
                         excrg_box_try_dis_fun _, excrg_box_try_ex_fun _, 
        rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.trycatchp,
          List(
               rfun_seq2(excrg_box_lastdnf_try_h1_fun _, prepare_last _),                      
               rfun_seq2(excrg_box_try_step_op_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_box_try_step_any_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_box_try_step_no_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_box_try_step_last_h1_fun _, prepare_last _),
               excrg_box_try_step_h1_fun _,
               rfun_seqpost2(excrg_box_try_wstep_h_fun,
                             rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_box_lastdnf_try_h1_fun _, prepare_last _)),
                               prop_con_noenv_lem_2_fun(excrg_box_try_step_h1_fun)))))                         
    )(x0) 
  
  /**
   * Diamond form of the try handler. The seven alternatives are ordered exactly as in the box
   * form, under a guard that requires rgdiap and trycatchp.
   */
  def prepare_last_rgdia_try_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(excrg_dia_try_lem_fun(tl_calc_dnf_fun _), excrg_dia_try_false_fun _, excrg_dia_try_dis_fun _, 
                         excrg_dia_try_ex_fun _, 
        rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.trycatchp,
          List(
               rfun_seq2(excrg_dia_lastdnf_try_h1_fun _, prepare_last _),                      
               rfun_seq2(excrg_dia_try_step_op_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_dia_try_step_any_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_dia_try_step_no_lastexc_h1_fun _, prepare_last _),
               rfun_seq2(excrg_dia_try_step_last_h1_fun _, prepare_last _),
               excrg_dia_try_step_h1_fun _,
               rfun_seqpost2(excrg_dia_try_wstep_h_fun,
                             rfun_seq2(prop_con_noenv_lem_1_fun(rfun_seq2(excrg_dia_lastdnf_try_h1_fun _, prepare_last _)),
                               prop_con_noenv_lem_2_fun(excrg_dia_try_step_h1_fun)))))                         
    )(x0) 
  
  /**
   * The outer rfun_or2 gets the two blocked cases first, themselves joined by an inner rfun_or2,
   * and the general interleaving second. blck_1 continues into the right-precedence handler and
   * blck_2 into the left one. The general ilv rule yields a disjunction whose first position goes
   * to iparl and second to iparr.
   */
  def prepare_last_rgbox_ipar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_or2(rfun_or2(rfun_seq2(rg_box_ilv_blck_1_fun _, prepare_last_rgbox_iparr _), rfun_seq2(rg_box_ilv_blck_2_fun _, prepare_last_rgbox_iparl _)), rfun_seq(List(rg_box_ilv_fun _, prop_dis_noenv_lem_1_fun(prepare_last_rgbox_iparl _), prop_dis_noenv_lem_2_fun(prepare_last_rgbox_iparr _))))(x0)
  
  /**
   * Guard: box over intparp(true, PrecLeft). The wstp and blck alternatives use rfun_post_lazy
   * with a thunk, so the sfun_traverse that re-enters this same method on each conjunct is built
   * only when the thunk is called. lst and bstp continue with prepare_last through rfun_seqpost2,
   * and stp has no continuation.
   */
  def prepare_last_rgbox_iparl(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_ilvl_lem_fun(tl_calc_dnf_fun _), rg_box_ilvl_false_fun _, rg_box_ilvl_dis_fun _, rg_box_ilvl_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecLeft),
                        List(
                               rfun_seqpost2(rg_box_ilvl_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_box_ilvl_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparl _)),
                               rfun_post_lazy(rg_box_ilvl_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparl _)),                               
                               rg_box_ilvl_stp_h_fun _,
                               rfun_seqpost2(rg_box_ilvl_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Right-precedence mirror of prepare_last_rgbox_iparl. The lazy traversals re-enter
   * prepare_last_rgbox_iparr, and the guard asks for PrecRight.
   */
  def prepare_last_rgbox_iparr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_ilvr_lem_fun(tl_calc_dnf_fun _), rg_box_ilvr_false_fun _, rg_box_ilvr_dis_fun _, rg_box_ilvr_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecRight),
                        List(
                               rfun_seqpost2(rg_box_ilvr_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_box_ilvr_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparr _)),
                               rfun_post_lazy(rg_box_ilvr_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparr _)),                               
                               rg_box_ilvr_stp_h_fun _,
                               rfun_seqpost2(rg_box_ilvr_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Left-blocked interleaving: three alternatives (lst, stp, wstp) with no continuation, so
   * nothing here calls prepare_last again.
   */
  def prepare_last_rgbox_iparlb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_ilvlb_lem_fun(tl_calc_dnf_fun _), rg_box_ilvlb_false_fun _, rg_box_ilvlb_dis_fun _, rg_box_ilvlb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecLeftBlocked),
                        List(
                               rg_box_ilvlb_lst_h_fun _,
                               rg_box_ilvlb_stp_h_fun _, 
                               rg_box_ilvlb_wstp_h_fun _)))(x0)

  /**
   * Right-blocked form, guarded by PrecRightBlocked. Its three rule alternatives likewise have no
   * continuation.
   */
  def prepare_last_rgbox_iparrb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_ilvrb_lem_fun(tl_calc_dnf_fun _), rg_box_ilvrb_false_fun _, rg_box_ilvrb_dis_fun _, rg_box_ilvrb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecRightBlocked),
                               List(rg_box_ilvrb_lst_h_fun _, rg_box_ilvrb_stp_h_fun _, rg_box_ilvrb_wstp_h_fun _)))(x0)
  
  /**
   * Same branching as prepare_last_rgbox_ipar, but with the nfilv rules. Its continuations are the
   * interleaving handlers prepare_last_rgbox_iparr and prepare_last_rgbox_iparl.
   */
  def prepare_last_rgbox_nfipar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_or2(rfun_or2(rfun_seq2(rg_box_nfilv_blck_1_fun _, prepare_last_rgbox_iparr _), rfun_seq2(rg_box_nfilv_blck_2_fun _, prepare_last_rgbox_iparl _)), rfun_seq(List(rg_box_nfilv_fun _, prop_dis_noenv_lem_1_fun(prepare_last_rgbox_iparl _), prop_dis_noenv_lem_2_fun(prepare_last_rgbox_iparr _))))(x0)
  
  /**
   * Uses nfilvl helpers under the same PrecLeft guard as iparl. Its lazy traversals re-enter
   * prepare_last_rgbox_iparl, not this method.
   */
  def prepare_last_rgbox_nfiparl(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_nfilvl_lem_fun(tl_calc_dnf_fun _), rg_box_nfilvl_false_fun _, rg_box_nfilvl_dis_fun _, rg_box_nfilvl_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecLeft),
                        List(
                               rfun_seqpost2(rg_box_nfilvl_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_box_nfilvl_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparl _)),
                               rfun_post_lazy(rg_box_nfilvl_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparl _)),                               
                               rg_box_nfilvl_stp_h_fun _,
                               rfun_seqpost2(rg_box_nfilvl_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * The nfilvr helpers under a PrecRight guard. The lazy traversals continue in
   * prepare_last_rgbox_iparr.
   */
  def prepare_last_rgbox_nfiparr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_nfilvr_lem_fun(tl_calc_dnf_fun _), rg_box_nfilvr_false_fun _, rg_box_nfilvr_dis_fun _, rg_box_nfilvr_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecRight),
                        List(
                               rfun_seqpost2(rg_box_nfilvr_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_box_nfilvr_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparr _)),
                               rfun_post_lazy(rg_box_nfilvr_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgbox_iparr _)),                               
                               rg_box_nfilvr_stp_h_fun _,
                               rfun_seqpost2(rg_box_nfilvr_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Left-blocked form with the nfilvlb rules; three alternatives, none followed by prepare_last.
   */
  def prepare_last_rgbox_nfiparlb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_nfilvlb_lem_fun(tl_calc_dnf_fun _), rg_box_nfilvlb_false_fun _, rg_box_nfilvlb_dis_fun _, rg_box_nfilvlb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecLeftBlocked),
                        List(
                               rg_box_nfilvlb_lst_h_fun _,
                               rg_box_nfilvlb_stp_h_fun _, 
                               rg_box_nfilvlb_wstp_h_fun _)))(x0)

  /**
   * Right-blocked form with the nfilvrb rules; likewise three alternatives without continuation.
   */
  def prepare_last_rgbox_nfiparrb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_box_nfilvrb_lem_fun(tl_calc_dnf_fun _), rg_box_nfilvrb_false_fun _, rg_box_nfilvrb_dis_fun _, rg_box_nfilvrb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgboxp && x.prog.intparp(true, PrecRightBlocked),
                               List(rg_box_nfilvrb_lst_h_fun _, rg_box_nfilvrb_stp_h_fun _, rg_box_nfilvrb_wstp_h_fun _)))(x0)

  /**
   * Same or-structure as the box form, but the continuations are rg_dia_ilvr_calc_dnf_fun and
   * rg_dia_ilvl_calc_dnf_fun rather than the prepare_last_rgdia_iparr and iparl handlers defined
   * below.
   */
  def prepare_last_rgdia_ipar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_or2(rfun_or2(rfun_seq2(rg_dia_ilv_blck_1_fun _, rg_dia_ilvr_calc_dnf_fun _), rfun_seq2(rg_dia_ilv_blck_2_fun _, rg_dia_ilvl_calc_dnf_fun _)), rfun_seq(List(rg_dia_ilv_fun _, prop_dis_noenv_lem_1_fun(rg_dia_ilvl_calc_dnf_fun _), prop_dis_noenv_lem_2_fun(rg_dia_ilvr_calc_dnf_fun _))))(x0)
  
  /**
   * Diamond, left precedence. The wstp and blck alternatives lazily build a conjunction traversal
   * that re-enters this method, while lst and bstp continue with prepare_last.
   */
  def prepare_last_rgdia_iparl(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_ilvl_lem_fun(tl_calc_dnf_fun _), rg_dia_ilvl_false_fun _, 
                      rg_dia_ilvl_dis_fun _, rg_dia_ilvl_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecLeft),
                        List(
                               rfun_seqpost2(rg_dia_ilvl_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_dia_ilvl_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparl _)),
                               rfun_post_lazy(rg_dia_ilvl_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparl _)),                               
                               rg_dia_ilvl_stp_h_fun _,
                               rfun_seqpost2(rg_dia_ilvl_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Diamond, right precedence. Same five alternatives as iparl, with the traversals re-entering
   * prepare_last_rgdia_iparr.
   */
  def prepare_last_rgdia_iparr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    step_calc_all_fun(rg_dia_ilvr_lem_fun(tl_calc_dnf_fun _), rg_dia_ilvr_false_fun _, 
                      rg_dia_ilvr_dis_fun _, rg_dia_ilvr_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecRight),
                        List(
                               rfun_seqpost2(rg_dia_ilvr_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_dia_ilvr_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparr _)),
                               rfun_post_lazy(rg_dia_ilvr_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparr _)),                               
                               rg_dia_ilvr_stp_h_fun _,
                               rfun_seqpost2(rg_dia_ilvr_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Diamond, left-blocked: lst, stp and wstp rules only.
   */
  def prepare_last_rgdia_iparlb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    step_calc_all_fun(rg_dia_ilvlb_lem_fun(tl_calc_dnf_fun _), rg_dia_ilvlb_false_fun _, rg_dia_ilvlb_dis_fun _, rg_dia_ilvlb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecLeftBlocked),
                        List(
                               rg_dia_ilvlb_lst_h_fun _,
                               rg_dia_ilvlb_stp_h_fun _, 
                               rg_dia_ilvlb_wstp_h_fun _)))(x0)

  /**
   * Diamond, right-blocked: lst, stp and wstp rules only.
   */
  def prepare_last_rgdia_iparrb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] =
    step_calc_all_fun(rg_dia_ilvrb_lem_fun(tl_calc_dnf_fun _), rg_dia_ilvrb_false_fun _, rg_dia_ilvrb_dis_fun _, rg_dia_ilvrb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecRightBlocked),
                               List(rg_dia_ilvrb_lst_h_fun _, rg_dia_ilvrb_stp_h_fun _, rg_dia_ilvrb_wstp_h_fun _)))(x0)
  
  /**
   * Blocked cases first, then the general nfilv split. All three paths continue into
   * prepare_last_rgdia_iparr or prepare_last_rgdia_iparl.
   */
  def prepare_last_rgdia_nfipar(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    rfun_or2(rfun_or2(rfun_seq2(rg_dia_nfilv_blck_1_fun _, prepare_last_rgdia_iparr _), rfun_seq2(rg_dia_nfilv_blck_2_fun _, prepare_last_rgdia_iparl _)), rfun_seq(List(rg_dia_nfilv_fun _, prop_dis_noenv_lem_1_fun(prepare_last_rgdia_iparl _), prop_dis_noenv_lem_2_fun(prepare_last_rgdia_iparr _))))(x0)
  
  /**
   * The nfilvl helpers under the diamond PrecLeft guard, with lazy traversals back into
   * prepare_last_rgdia_iparl.
   */
  def prepare_last_rgdia_nfiparl(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_nfilvl_lem_fun(tl_calc_dnf_fun _), rg_dia_nfilvl_false_fun _, rg_dia_nfilvl_dis_fun _, rg_dia_nfilvl_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecLeft),
                        List(
                               rfun_seqpost2(rg_dia_nfilvl_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_dia_nfilvl_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparl _)),
                               rfun_post_lazy(rg_dia_nfilvl_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparl _)),                               
                               rg_dia_nfilvl_stp_h_fun _,
                               rfun_seqpost2(rg_dia_nfilvl_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * The nfilvr helpers under the diamond PrecRight guard, with lazy traversals back into
   * prepare_last_rgdia_iparr.
   */
  def prepare_last_rgdia_nfiparr(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_nfilvr_lem_fun(tl_calc_dnf_fun _), rg_dia_nfilvr_false_fun _, rg_dia_nfilvr_dis_fun _, rg_dia_nfilvr_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecRight),
                        List(
                               rfun_seqpost2(rg_dia_nfilvr_lst_h_fun _, prepare_last _),
                               rfun_post_lazy(rg_dia_nfilvr_wstp_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparr _)),
                               rfun_post_lazy(rg_dia_nfilvr_blck_h_fun _, ()=> sfun_traverse(prop_con_traverse_fun _, prepare_last_rgdia_iparr _)),                               
                               rg_dia_nfilvr_stp_h_fun _,
                               rfun_seqpost2(rg_dia_nfilvr_bstp_h_fun _, prepare_last _))))(x0)
  
  /**
   * Diamond left-blocked, using the nfilvlb rules with no continuation.
   */
  def prepare_last_rgdia_nfiparlb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_nfilvlb_lem_fun(tl_calc_dnf_fun _), rg_dia_nfilvlb_false_fun _, rg_dia_nfilvlb_dis_fun _, rg_dia_nfilvlb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecLeftBlocked),
                        List(
                               rg_dia_nfilvlb_lst_h_fun _,
                               rg_dia_nfilvlb_stp_h_fun _, 
                               rg_dia_nfilvlb_wstp_h_fun _)))(x0)

  /**
   * Diamond right-blocked, using the nfilvrb rules with no continuation.
   */
  def prepare_last_rgdia_nfiparrb(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = 
    step_calc_all_fun(rg_dia_nfilvrb_lem_fun(tl_calc_dnf_fun _), rg_dia_nfilvrb_false_fun _, rg_dia_nfilvrb_dis_fun _, rg_dia_nfilvrb_ex_fun _, 
                      rfun_or_testexpr((x:Expr)=> x.rgdiap && x.prog.intparp(true, PrecRightBlocked),
                               List(rg_dia_nfilvrb_lst_h_fun _, rg_dia_nfilvrb_stp_h_fun _, rg_dia_nfilvrb_wstp_h_fun _)))(x0)

  /**
   * Fair forall: the exception rule, then a redispatch. Its keys appear only in the exception
   * table, so it is reached only when tlwithdefinedness is set.
   */
  def prepare_last_forall_fair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excprg_forall_fair_fun, prepare_last _)(x0)

  /**
   * Fair forall under box: exception rule, then prepare_last.
   */
  def prepare_last_rgbox_forall_fair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excrg_box_forall_fair_fun, prepare_last _)(x0)

  /**
   * Fair forall under diamond: exception rule, then prepare_last.
   */
  def prepare_last_rgdia_forall_fair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excrg_dia_forall_fair_fun, prepare_last _)(x0)

  /**
   * Non-fair forall: same rule-then-redispatch shape as the fair form.
   */
  def prepare_last_forall_nfair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excprg_forall_nfair_fun, prepare_last _)(x0)

  /**
   * Non-fair forall under box: exception rule, then prepare_last.
   */
  def prepare_last_rgbox_forall_nfair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excrg_box_forall_nfair_fun, prepare_last _)(x0)

  /**
   * Non-fair forall under diamond: exception rule, then prepare_last.
   */
  def prepare_last_rgdia_forall_nfair_exc(x0:Tlstate[Tlseq]):Tlstate[Tlseq] = rfun_seq2(excrg_dia_forall_nfair_fun, prepare_last _)(x0)
}
