/*
 * Implements three proof rules for well-founded ("VD") induction over sequents, each with a test,
 * an argument-driven test and an interactive entry point. The "VD induction" rule builds a fresh
 * higher-order hypothesis predicate applied to an induction term or temporal formula and adds it
 * to the premise. "Weaken VD induction" drops one conjunct of an existing induction hypothesis.
 * "Apply VD induction" instantiates a stored hypothesis found by tree path and splits the goal
 * into premises. The interactive methods only gather user choices into a Rulearg and then delegate
 * to the matching *_rule_arg method, which does the tree construction.
 */
package kiv.rule

import kiv.expr.{Expr, FormulaFct, Op, Type, Xov}
import kiv.expr.ExprConstrs.{mkap, mkex}
import kiv.expr.Exprfuns.{mkcon, mkimp}
import kiv.expr.FormulaFct.{get_good_indterms, mk_conjunction, mk_disjunction}
import kiv.expr.Variables.{check_substlist, remove_bad_subst}
import kiv.gui.{Edit, IOFunctions, OutputFunctions}
import kiv.heuristic.Heuinteractivetype
import kiv.instantiation.{SubstitutionFct, Substlist}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint
import kiv.proof.{Extrafmas, Extraterms, Goalinfo, Seq, Text, Tree, Treepath}
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rule.RuleIO.{complex_induction_input, get_induction_predicates, get_match_apply_induction_input_print_used_substs, has_tlindfma, is_tlindfma_ant, is_tlindfma_suc, print_indvars}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig._
import kiv.simplifier.Csimplesspred
import kiv.util.{ListFct, Stoperror}
import kiv.util.ListFct.{divide_list, remove_elements}

import kiv.util.Basicfuns._
import kiv.util.Primitive._

object VDInduction {

  ///////////////////////////////////////////////////////////////////////////////////////////
  //-------> weaken VD Induction
  ///////////////////////////////////////////////////////////////////////////////////////////

  /* weaken-vdinduction*/
  def weaken_vdinduction_test(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) : Testresult =
    // Applicable only if the goal has an induction hypothesis and at least one of its conjuncts is
    // marked as a VD hypothesis.
    if (!goalinfo.indhypp || !seq.get_indhyp(goalinfo).split_conjunction.exists(x => x.vdindhypp))
       Notestres
    else
       Oktestres

  /* weaken-vdinduction*/
  def weaken_vdinduction_test_arg(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo,arg : Rulearg) : Testresult =
    if (goalinfo.indhypp){
      val ihs = seq.get_indhyp(goalinfo).split_conjunction
      // Positions are 1-based, hence the "- 1" when indexing. A position past the number of
      // conjuncts fails the test rather than throwing.
      if (arg.fmaposargp && arg.thefmapos.thepos <= ihs.length)
        if (ihs(arg.thefmapos.thepos - 1).vdindhypp)
          Oktestres
        else Notestres
      else Notestres
    }
    else Notestres

  /* weaken-vdinduction*/
  def weaken_vdinduction_rule_arg(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg) : Ruleresult = {
    val antfmas = seq.ant
    val ihnr = goalinfo.antmainfmano
    // Splits the antecedent so that the head of the second part is the induction hypothesis, with
    // the formulas before and after it kept in order.
    val res = divide_list(ihnr,antfmas)
    val antmain = res._1
    val ih = res._2.head
    val antsides = res._2.tail
    val ihs = ih.split_conjunction
    val nr = arg.thefmapos.thepos
    // Drops the chosen conjunct by its 1-based position. For example, with IH = A ∧ B ∧ C and
    // position 2, the new hypothesis is A ∧ C.
    val new_ihs = remove_elements(List(nr),ihs)
    val new_ih = FormulaFct.mk_conjunction (new_ihs)
    // If the removed conjunct was the only one, no hypothesis is reinserted rather than inserting
    // an empty conjunction.
    val new_antfmas = if(new_ihs.isEmpty) antmain:::antsides else antmain ::: new_ih :: antsides
    val new_seq = mkseq (new_antfmas,seq.suc)
    val res_tree = mkvtree(seq,List(new_seq),Text("weaken VD induction"))
    Ruleresult("weaken VD induction",res_tree,Refineredtype,arg,Fmaposrestarg(arg.thefmapos),testres)
  }

  def weaken_vdinduction_rule(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo) : Ruleresult = {
    val antfmas = seq.ant
    val ihnr = goalinfo.antmainfmano
    val res = divide_list(ihnr,antfmas)
    val antmain = res._1
    val ih = res._2.head
    val antsides = res._2.tail
    val ihs = ih.split_conjunction
    // Each conjunct is shown as a button, so the chosen button index serves directly as the
    // 1-based conjunct position for the argument version.
    val names = ihs.map(Prettyprint.lformat("~A",_))
    val nr = OutputFunctions.print_buttonlist("Weaken Induction","Weaken which indhyp?",names)._1
    weaken_vdinduction_rule_arg(seq,goalinfo,testres,devinfo,Fmaposarg(Fmapos(Leftloc,nr)))
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //-------> VD Induction
  ///////////////////////////////////////////////////////////////////////////////////////////

  /* v-d-induction3*/
  def vdinduction_test(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) : Testresult = {
    val sysinfo = devinfo.devinfosysinfo

    val base = devinfo.devinfobase
    val spbases = sysinfo.sysdatas.speclemmabases

    // The rule is offered unless there is nothing to induct with: no less-predicates, no size
    // functions in the base or the spec lemma bases, and no temporal induction formula in the
    // sequent.
    if ( spbases.lprds_of_specbases.isEmpty && base.get_lprds_from_base.isEmpty &&
      spbases.sizefcts_of_specs.isEmpty && base.get_sizefcts.isEmpty &&
      (!has_tlindfma (seq)) )
      Notestres
    else
      Oktestres
  }

  /* v-d-induction3*/
  def vdinduction_test_arg(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo,arg : Rulearg) : Testresult = {
    //Pruefen, ob es sich um ein standardinduktypes handelt.
    //Pruefen, ob v Variable und Pred irgendein lesspred.
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val spbases = sysinfo.sysdatas.speclemmabases

    // Only standard induction arguments pass. Eventually and until formulas must sit in the
    // antecedent, and always, unless, sustains and rgbox formulas in the succedent, each with the
    // nat less-predicate. Any term is accepted, and any other formula is rejected.
    def simplep = if (!arg.indhypargp || !arg.indtype.standardinductiontypep) false
    else {
      if (arg.indvar.evp                  || arg.indvar.untilp)  seq.ant.contains(arg.indvar) && nat_less_rop == arg.indpred
      else if (arg.indvar.alwp            || arg.indvar.unlessp  ||
               arg.indvar.sustainsp       || arg.indvar.rgboxp)  seq.suc.contains(arg.indvar) && nat_less_rop == arg.indpred
      else if (arg.indvar.termp) true
      else                                                       false
    }
    // Besides the shape check, the substitution must pass check_substlist and the predicate must
    // be one of the known less-predicates, including the nat predicate for temporal cases.
    if ( simplep &&
      check_substlist(arg.indsubst.suvarlist, arg.indsubst.sutermlist) &&
      (base.get_lprds_from_base:::spbases.lprds_of_specbases).contains(arg.indpred) )
      Oktestres
    else Notestres
  }

  /**
   * Builds the proof tree for VD induction and returns it together with the new hypothesis atom.
   * Standard induction uses the whole sequent as Φ → Ψ and yields one premise. Other types take Φ
   * and Ψ from the two sides of phi0, apply subst_list and yield three premises: prove θΦ, use θΨ,
   * and the induction step.
   */
  def vd_user_induction(seq : Seq, 
                        ginfo : Goalinfo, 
                        ind_term : Expr, 
                        ind_type : Inductiontype, 
                        phi0 : Expr, 
                        subst_list : Substlist, 
                        less_pred : Op, 
                        spec_vars : List[Xov], 
                        sysinfo: Systeminfo) : (Tree,Expr) = {
    // vd_user_induction: Sequent * Goalinfo * Expr * Inductiontype * Expr * Substlist * Op * List[Xov] * Systeminfo -> Tree * Expr
    val old_ihp                   = ginfo.indhypp
    // Without an existing hypothesis the old IH is the constant true, so the later conjunction and
    // variable unions need no special case.
    val old_ih                    = if (old_ihp)
                                      seq.get_indhyp(ginfo)
                                    else
                                      true_op
    // all_vdsp decides whether the old hypothesis is folded into the new one. It counts only when
    // every conjunct is a VD hypothesis.
    val all_vdsp                  = old_ih.split_conjunction.forall(_.vdindhypp)
    // In standard induction, the old VD hypothesis is taken out of Φ because it is re-added next
    // to the new hypothesis atom in hypo_more.
    val phi                       = if (ind_type.standardinductiontypep) {
                                      val antfmas = seq.ant
                                      if (old_ihp&&all_vdsp)
                                        mk_conjunction(remove(old_ih,antfmas)) 
                                      else 
                                        mk_conjunction(antfmas)
                                    } else
                                      phi0.fma1
 
    // In standard induction, Ψ is the disjunction of the succedent, so Φ → Ψ is exactly the
    // sequent as a formula.
    val psi                       = if (ind_type.standardinductiontypep)
                                      mk_disjunction(seq.suc)
                                    else
                                      phi0.fma2
    val ind_fma                   = mkimp(phi,psi);
    val ind_fma_vars              = ind_fma.vars
    val ind_fma_allvars           = ind_fma.allvars
    val freeind_fma               = ind_fma.free
    // Standard induction needs no instantiation, so θ is empty and θΦ, θΨ are just Φ and Ψ.
    val theta                     = if (ind_type.standardinductiontypep) Substlist(List(),List())
                                    else subst_list
    val theta_phi                 = if (ind_type.standardinductiontypep) phi
                                    else phi.subst(theta.suvarlist,theta.sutermlist,true,false)
    val theta_psi                 = if (ind_type.standardinductiontypep) psi
                                    else psi.subst(theta.suvarlist,theta.sutermlist,true,false)
    // Temporal induction terms are handled by InductionRule.construct_ind. It rewrites Φ and Ψ and
    // supplies new variables; the head of that list is the nat counter the hypothesis ranges over.
    val ev_indp                   = (ind_term.evp || ind_term.alwp || ind_term.unlessp ||
                                     ind_term.sustainsp || ind_term.untilp || ind_term.rgboxp)
    val (phi1, psi1,  
         list_newn_newboolvars)   = if (ev_indp)
                                      InductionRule.construct_ind(phi.split_conjunction,
                                                                  psi.split_disjunction,
                                                                  ind_term, 
                                                                  ind_fma_vars, 
                                                                  spec_vars)
                                    else
                                      (phi,psi,List())
    // The temporal fresh variables come first, followed by the free variables of Φ → Ψ.
    val fmas_nb_avars             = list_newn_newboolvars:::freeind_fma     // die allgemeinen Variablen
    // The hypothesis sort is nat for temporal induction and otherwise the type of the induction
    // term. It must match the first argument type of the less-predicate.
    val hypo_varsort              = if (ev_indp)
                                      nat_type
                                    else
                                      ind_term.typ
                                      
    /******************************* Build indhyp **********************************************/

    // handle induction hypothesis
    if (less_pred.argtypes.head!=hypo_varsort)
      // Raised when the less-predicate's first argument sort differs from the hypothesis sort,
      // since the hypothesis could not then be ordered by that predicate.
      print_error_fail(Prettyprint.lformat("Internal error: sorts ~A and ~A not equal for indhyp.",less_pred.argtypes.head,hypo_varsort))
    // These unions give the pattern and forbidden variable lists for choosing a fresh name. When
    // the old IH is kept, its variables are included so the new name cannot clash with it.
    val all_vars0        = detunion_eq(ind_term.allvars,ind_fma.allvars)
    val pat_vars0        = detunion_eq(ind_term.vars,ind_fma.vars)

    //ggf. die allvars/vars des alten IHs der Sequenz hinzufuegen:
    val all_vars         = if (all_vdsp) detunion_eq(all_vars0,old_ih.allvars) else all_vars0
    val pat_vars         = if (all_vdsp) detunion_eq(pat_vars0,old_ih.vars) else pat_vars0
    val theta_fma_vars   = mkimp(theta_phi,theta_psi).vars

    // Hypothesis variables already used by VD induction anywhere, taken from heuristic info with
    // an empty default, are also blocked so each new indhyp name stays distinct.
    val global_indhypvars = orl(sysinfo.get_heuristic_info("used VD indhypvars").vdindvars, 
                                Nil)
    val pats0            = global_indhypvars:::pat_vars
    val forbs0           = global_indhypvars:::all_vars
    
    // Creates a fresh variable named "indhyp-<sort>" of type sort → bool. Applied to the induction
    // term, it stands for the hypothesis of smaller instances.
    val hypo_hovar       = DefNewSig.newxov(Prettyprint.lformat("indhyp-~A",hypo_varsort),
                                            Type.mkfuntype(List(hypo_varsort),bool_type),
                                            false,
                                            pats0,
                                            forbs0,
                                            true,false)
    // The hypothesis atom is applied to the induction term itself, or in the temporal case to the
    // nat counter introduced by construct_ind.
    val hypo_allvar      = mkap(hypo_hovar,
                                if (ev_indp)
                                  List(list_newn_newboolvars.head)
                                else
                                  List(ind_term))
    // The old VD hypothesis is conjoined with the new atom, so nested VD inductions keep earlier
    // hypotheses available.
    val hypo_more        = if (all_vdsp) mkcon(old_ih,hypo_allvar) else hypo_allvar

    /*********************** Exclude new meta variables occurring in *****************/

    val phi_free         = theta_psi.free
    // Variables free in θΦ but neither in θΨ nor free in the sequent would otherwise show up as
    // new meta variables. They are bound existentially in the "prove θΦ" premise instead.
    val phi_not_free_vars = theta_phi.free.filterNot(phi_free.contains)
    val sequent_free     = seq.free

    val ex_vars          = phi_not_free_vars.filterNot(sequent_free.contains) // Vars. that get existentially quantified
    val theta_phi_n      = if (ex_vars==List())
                             theta_phi
                           else
                             mkex(ex_vars,theta_phi)

    // The induction-step premise: Φ1 and the hypothesis in the antecedent, Ψ1 in the succedent.
    val pr3              = mkseq(List(phi1,hypo_more),List(psi1))
    // Non-standard induction also checks that the sequent implies θΦ and that θΨ together with the
    // antecedent proves the succedent.
    val tree             = if (ind_type.standardinductiontypep) 
                             mkvtree(seq,List(pr3),Text("standard user-induction"))
                           else 
                             mkvtree(seq,List(mkseq(seq.ant,theta_phi_n::seq.suc),
                                              mkseq(theta_psi::seq.ant,seq.suc),
                                              pr3),Text("user-induction"))

    (tree,hypo_allvar)
  };

  /* v-d-induction3*/
  def vdinduction_rule_arg(seq : Seq,ginfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg) : Ruleresult = {
    // vdinduction_rule_arg: Sequent * Goalinfo * Testresult * Devinfo * Rulearg -> Ruleresult
    val sysinfo  = devinfo.devinfosysinfo
    val it        = arg.indtype
    val phi       = arg.precond
    val psi       = arg.postcond
    val u         = arg.indvar
    val sulist    = arg.indsubst
    val less_pred = arg.indpred
    // Pre- and postcondition are passed as one implication, which vd_user_induction splits again
    // with fma1 and fma2.
    val (res_tree,indhyp) = vd_user_induction(seq,ginfo,u,it,mkimp(phi,psi),sulist,less_pred,sysinfo.sysdatas.dataspec.specvars, sysinfo)
    
    // The hypothesis atom and the induction term are recorded as extra terms. Eventually and
    // always formulas leave out the term itself.
    val extraterms0     = if(!u.evp && !u.alwp)
                            List(indhyp,u)
                          else
                            List(indhyp)

    // Non-standard induction also records the pre- and postcondition formulas and the substitution
    // terms as extras.
    val extras =
      if(it.standardinductiontypep)
        List(Extraterms(extraterms0))
      else
        List(Extrafmas(List(phi,psi)),Extraterms(extraterms0 ::: sulist.sutermlist)) 

    // The less-predicate is handed to the simplifier as extra information, together with the
    // extras.
    Ruleresult("VD induction",res_tree,Refineredtype,arg,Emptyrestarg,Extrasimplifierresult(List(Csimplesspred(less_pred)),extras))
  }

  /*vdinduction*/
  def get_vdinduction_input[A](seq : Seq,
                               goalinfo : Goalinfo,
                               indvars : List[A],
                               less_preds : List[Op],
                               size_fcts : List[Op],
                               devinfo : Devinfo) : Rulearg  = {

    // Only free variables of the sequent are candidates, and only those whose sort matches some
    // less-predicate, possibly through size functions.
    val allvars      = seq.free
    val csig         = devinfo.get_unitinfo.unitinfocursig
    val prd_sorts    = less_preds.map(a_prd => a_prd.argtypes.head)  
    val gooses1      = get_good_indterms(allvars,prd_sorts,size_fcts);
    // Temporal formulas qualify only on their proper side: eventually-like formulas in the
    // antecedent, always-like ones in the succedent.
    val good_evs     = seq.ant.filter(phi => is_tlindfma_ant(phi));
    val good_alws    = seq.suc.filter(phi => is_tlindfma_suc(phi));
    val gooses2      = good_evs:::good_alws                 
    val gooses       = gooses1:::gooses2
    val len          = gooses.length
    val out          = IOFunctions.format_buttons(gooses);
    val label        = Prettyprint.xformat("\n                 I  N  D  U  C  T  I  O  N\n\nFor standard induction, choose your induction variable or term.\nOtherwise select 'induction' or 'term induction'.\n~A",
                                  print_indvars(indvars))

    // The buttons are the len candidates followed by "term induction" at len+1 and "induction" at
    // len+2. The returned index is 1-based, hence gooses(res-1) below.
    val res          = OutputFunctions.print_buttonlist("Induction",label,out:::List("term induction","induction"))._1

      // "induction" hands over to the general induction dialog, which can choose non-standard
      // induction types.
      if (res==2+len)
        complex_induction_input(seq,goalinfo,less_preds,devinfo)
      else if (res==1+len)  {
        val sysinfo       = devinfo.devinfosysinfo
        // "term induction" reads an arbitrary term and uses the first predicate that
        // get_induction_predicates returns for it.
        val ind_var       = Edit.read_term_plus("Induction","Enter the term for induction.",sysinfo,seq.vars,csig)
        val le_preds      = get_induction_predicates(ind_var,less_preds)
        // Standard induction carries true/false as dummy pre- and postconditions and an empty
        // substitution, since vd_user_induction ignores them in that case.
        Indhyparg(Standardinductiontype,true_op,false_op,ind_var,Substlist(List(),List()),le_preds.head)
      }
      else {
        val ind_var       = gooses(res-1)
        // Temporal formulas are always inducted with the nat less-predicate, whatever
        // less-predicates the bases offer.
        val le_preds      = if (ind_var.evp  ||  ind_var.alwp || ind_var.untilp || ind_var.unlessp ||
                                ind_var.sustainsp || ind_var.rgboxp)
                              List(nat_less_rop)
                            else
                              get_induction_predicates(ind_var,less_preds)
        Indhyparg(Standardinductiontype,true_op,false_op,ind_var,Substlist(List(),List()),le_preds.head)
      }
  }

  /*v-d-induction3*/
  def vdinduction_rule(seq : Seq,ginfo : Goalinfo,testres : Testresult,devinfo : Devinfo) : Ruleresult = {
    val sysinfo    = devinfo.devinfosysinfo
    val base       = devinfo.devinfobase
    val data       = sysinfo.sysdatas
    val spbases    = data.speclemmabases

    val all_procdecls = devinfo.devinfounit.specdecls.map(x => x.declprocdecl)
    // Less-predicates and size functions from the unit base and the spec lemma bases are combined.
    // vdinduction_test uses the same sources.
    val less_preds    = base.get_lprds_from_base:::spbases.lprds_of_specbases
    val size_fcts     = base.get_sizefcts:::spbases.sizefcts_of_specs

    /* collect the candidate induction variables of the sequent */
    val induction_vars = FormulaFct.get_induction_variables((seq.ant:::seq.suc),less_preds,size_fcts,all_procdecls)
                        
    // The candidate variables only feed the dialog text through print_indvars. The buttons
    // themselves are computed again from the sequent.
    val input = get_vdinduction_input(seq,
                                      ginfo,
                                      induction_vars,
                                      less_preds,
                                      size_fcts,
                                      devinfo) 
    vdinduction_rule_arg(seq,ginfo,testres,devinfo,input)
  }
  
  
  ///////////////////////////////////////////////////////////////////////////////////////////
  //-------> Apply VD Induction
  ///////////////////////////////////////////////////////////////////////////////////////////

  
  /* apply-vd-induction3*/
  def apply_vdinduction_test(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) : Testresult = {
    // The same condition as the weaken test: an induction hypothesis with at least one VD
    // conjunct.
    if (goalinfo.indhypp && seq.get_indhyp(goalinfo).split_conjunction.exists(x=> x.vdindhypp))
      Oktestres
    else
      Notestres
  }

  
  /* apply-vd-induction3*/
  def apply_vdinduction_test_arg(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo,arg : Rulearg) : Testresult = {
    // The argument is either a bare tree path (ints) or a path with a given substitution
    // (vdinduction).
    if (goalinfo.indhypp && (arg.intsargp || arg.vdinductionargp)){
      val ind_hyp = seq.get_indhyp(goalinfo)
      val ind_hyps = ind_hyp.split_conjunction
      // The path must name a node of the current proof tree, since the hypothesis to apply is
      // looked up there.
      if(!ind_hyps.exists(_.vdindhypp) || !devinfo.devinfoctree.check_treepath(Treepath(arg.theints)))
        Notestres
      else if (orl({val hypo         = seq.get_vdindhypfma(goalinfo,devinfo,arg.theints,true)
                    val allvars      = if (hypo.allp) hypo.vl else List()
                    arg.intsargp || set_equal_eq(arg.substlist.suvarlist,allvars)},false))
        Oktestres
      else
        Notestres
    }
    else
      Notestres
  }

  /*vdinduction*/
  def apply_user_vd_induction[A, B](seq : Seq, ind_hyp : Expr, ih_pos : A, subst_list : Substlist) : Tree = {
    /* ind_hyp should be of the form: all(pred -> (phi -> psi)) or pred -> (phi -> psi) */
    val phi1 = if (ind_hyp.allp) ind_hyp.fma else ind_hyp 
    // Expects pred → (φ → ψ), with an optional outer universal quantifier already stripped in
    // phi1. pred is the ordering condition that must be shown.
    val pred  = phi1.fma1
    val phi  = phi1.fma2.fma1
    val psi  = phi1.fma2.fma2
    
    // The same substitution instantiates all three parts, so the three premises refer to the same
    // instance of the hypothesis.
    val theta_pred       = pred.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)
    val theta_phi        = phi.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)
    val theta_psi        = psi.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)

    /*********************** Exclude new meta variables occurring in *****************/
    val phi_free         = theta_psi.free
    // Flexible variables are never bound existentially here; only rigid ones free in θφ alone and
    // not free in the sequent are.
    val phi_not_free_vars = theta_phi.free.filterNot(x => x.flexiblep || phi_free.contains(x))
    val sequent_free     = seq.free

    val allvars3         = mkimp(theta_pred,mkimp(theta_phi,theta_psi)).vars
    val special_vars     = detdifference_eq(allvars3,sequent_free)

    val ex_vars          = phi_not_free_vars.filterNot(sequent_free.contains) // Vars. that get existentially quantified
    val theta_phi_n      = if (ex_vars==List())
                             theta_phi
                           else
                             mkex(ex_vars,theta_phi)

    // Three premises: show the instance is smaller (θpred), show θφ, then continue with θψ
    // assumed.
    val newtree3         = mkvtree(seq,List(mkseq(seq.ant,theta_pred::seq.suc),mkseq(seq.ant,theta_phi_n::seq.suc),mkseq(theta_psi::seq.ant,seq.suc)),Text("apply-user-induction"))
    newtree3
  }

  /* apply-vdinduction-aux */
  def match_apply_vdinduction_subst_both[A](seq : Seq,goalinfo : Goalinfo,sysinfo : Systeminfo,pos : Int,allvars : List[Xov],base : A,hypfma : Expr, path : List[Int]) : (List[Substlist],Boolean) = {
    val syoptions    = sysinfo.sysoptions
    val datas        = sysinfo.sysdatas
    val spbases      = datas.speclemmabases
    val simpstuff    = datas.datasimp
    val easyrules    = simpstuff.deasyrules

    // Previously used substitutions are stored per tree path in the goal's heuristic info. Only
    // the entry for this hypothesis's path is passed on, with empty lists as defaults.
    val substinfo0   = orl(goalinfo.get_goal_heuristic_info("apply VD ind substitutions").thelvdindinfo,Nil)  
    val substinfo    = orl(ListFct.assocsnd(path,substinfo0),Nil)
    // The second result is a flag that the returned substitutions close the goal. Substitutions
    // are sorted into the order of allvars and duplicates are removed.
    val res          = seq.get_apply_vd_induction_substitutions_old(pos,simpstuff,syoptions,easyrules,
                                                               substinfo,Heuinteractivetype,hypfma)
    (res._1.map(sres => SubstitutionFct.sort_substlist(sres.substreslist,allvars)).distinct,res._2)
  }

  /* apply-vd-induction3*/
  def apply_vdinduction_rule_arg(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg) : Ruleresult = {
    // The hypothesis is fetched from the proof-tree node named by the path in the argument.
    val hypo = seq.get_vdindhypfma(goalinfo,devinfo,arg.theints,false)
    val csig  = devinfo.get_unitinfo.unitinfocursig
    // Only the outer universal variables need instantiation. A hypothesis without a quantifier
    // takes the empty substitution.
    val allvars      = if (hypo.allp) hypo.vl else List()   // hypfma should be of the form: all allvars. PRED->(ante->suc)

    val hypo_pos     = seq.get_indhyppos(goalinfo)

    // A given substitution is taken as is and only checked below. Otherwise one is computed or
    // asked for.
    val subst_list   = if (arg.vdinductionargp) {  // substitution given
                         arg.substlist
                       }
                       else {
                          if (allvars==List())
                            Substlist(List(),List())
                          else {
                            val sysinfo = devinfo.devinfosysinfo
                            val substinfo0   = orl(goalinfo.get_goal_heuristic_info("apply VD ind substitutions").thelvdindinfo,Nil)  
                            val substinfo    = orl(ListFct.assocsnd(arg.theints,substinfo0),Nil)
                            val base = devinfo.devinfobase
                            // A Stoperror during matching gives no candidates and no closing flag,
                            // so the user is asked with an empty candidate list.
                            val (res,closingp) = try {
                                                   match_apply_vdinduction_subst_both(seq,goalinfo,sysinfo,hypo_pos,allvars,base,hypo,arg.theints)
                                                 } catch {case e if Stoperror == e => (Nil,false)}
                            // If matching reports a closing instance, its first substitution is
                            // used without asking. Otherwise the user picks or edits one.
                            val use_subst    = if (closingp) res.head
                                               else
                                                 get_match_apply_induction_input_print_used_substs(allvars,hypo,res,seq.free,substinfo,csig)
                            // The chosen substitution is filtered by remove_bad_subst against the
                            // hypothesis variables before use.
                            remove_bad_subst(hypo.vl,use_subst)
                          }
                         }
    
    val sulist       = subst_list
    val extras       = Proofextras(List(Extraterms(subst_list.sutermlist)))

    // Whatever its source, the substitution must bind exactly the hypothesis's quantified
    // variables, or the rule fails with both printed.
    if (!set_equal_eq(sulist.suvarlist,allvars))
       print_error_fail(Prettyprint.lformat("Wrong substitution for apply VD induction: ~%~A~2%~A",sulist,hypo))

    val ind_res      = apply_user_vd_induction(seq,hypo,hypo_pos,sulist)
    // The result records the substitution and path as a Vdinductionarg, so the step can be
    // replayed without the dialog.
    Ruleresult("apply VD induction",ind_res,Refineredtype,Vdinductionarg(sulist,arg.theints),Vdindrestarg(arg.theints,hypo,sulist),extras)
  }

  /* apply-vd-induction3*/
  def apply_vdinduction_rule(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo) : Nothing = {
    // Never builds a tree. The rule needs a tree path chosen from the tree menu, so it only fails
    // with a warning matching the hypothesis found.
    val hypo_pos = seq.get_indhyppos(goalinfo)
    val hypo = seq.ant(hypo_pos-1)
    // The warning names the hypothesis function only when the antecedent formula at the hypothesis
    // position is a VD hypothesis.
    if (hypo.vdindhypp)
      print_warning_anyfail(Prettyprint.lformat("To apply VD induction, select a node of the current~%~\n                                 tree that contains a VD induction hypothesis ~A(...)~%~\n                                 and then choose 'Apply VD Induction' from the tree menu.",hypo.fct))
    else
      print_warning_anyfail("Current goal does not contain an induction hypothesis for VD induction")
  }

}
