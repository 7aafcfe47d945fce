package kiv.rule

import kiv.lemmabase._
import kiv.signature._
import kiv.proof._
import kiv.kivstate._
import kiv.expr._
import kiv.heuristic.Heuinteractivetype
import kiv.instantiation.{QuantInst, SubstitutionFct, Substlist}
import kiv.printer.Prettyprint
import kiv.simplifier.Csimplesspred
import kiv.util._
import kiv.util.Basicfuns


object InductionRule {

  def induction_rule_arg(seq:Seq,ginfo : Goalinfo,testres: Testresult,devinfo:Devinfo,arg: Rulearg): Ruleresult =
    if (arg.applylemmaargp)
      Lemma.apply_induction_lemma_rule_arg(seq,ginfo,testres,devinfo,arg)
    else {
      val s = devinfo.devinfosysinfo
      val it = arg.indtype
      val phi = arg.precond
      val psi = arg.postcond
      val u = arg.indvar
      val sulist = arg.indsubst
      val base = devinfo.devinfobase
      val spbases = s.sysdatas.speclemmabases

      //Create the proof extras for the ruleresult
      val extras =
        // Standard induction records only the induction variable. Other types also record pre- and
        // postcondition and the substitution terms.
        if (it.standardinductiontypep) List(Extraterms(List(u)))
        else List(Extrafmas(phi :: psi :: Nil), Extraterms (u :: sulist.sutermlist))

      // Less predicates from the top base come before those of the specification bases. The same
      // list order is used when choosing a well-founded predicate.
      val (res_tree,used_less_preds) = user_induction(seq,ginfo,u,it,Exprfuns.mkimp(phi,psi),sulist,base.get_lprds_from_base:::
                                                      SpeclemmabaseList.toSpeclemmabaseList(spbases).lprds_of_specbases, s.sysdatas.dataspec.specvars)
      Ruleresult("induction",res_tree,Refineredtype,arg,
        Emptyrestarg,Extrasimplifierresult(used_less_preds map Csimplesspred, extras))
    }

  /*
 * The induction rule combined heuristics for obtaining the arguments and
 * applying the induction.
 */
  def induction_rule(seq:Seq,ginfo : Goalinfo,testres: Testresult,devinfo:Devinfo): Ruleresult = {
    val s = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val spbases = s.sysdatas.speclemmabases
    val all_procdecls = devinfo.devinfounit.specdecls map (_.declprocdecl)

    // generate a list of local possible induction variables and
    // induction lemmas (with their enclosing deltas) which can be
    // applied to the given goal.
    val less_preds = base.get_lprds_from_base:::
                     SpeclemmabaseList.toSpeclemmabaseList(spbases).lprds_of_specbases
    val size_fcts = base.get_sizefcts:::
                    SpeclemmabaseList.toSpeclemmabaseList(spbases).sizefcts_of_specs
    val induction_vars = FormulaFct.get_induction_variables(seq.ant:::seq.suc,less_preds,size_fcts,all_procdecls)
    val induction_lemmas = InductionRule.find_induction_lemmas(base,spbases,s)

    // get the induction input from either heuristics or user-interaction
    val input = RuleIO.get_induction_input(seq,ginfo,induction_vars,less_preds,size_fcts,devinfo,induction_lemmas)

    if (input.applylemmaargp)
      Lemma.apply_induction_lemma_rule_arg(seq,ginfo,testres,devinfo,input)
    else
      induction_rule_arg(seq,ginfo,testres,devinfo,input)
  }

  /*
* find the induction lemmas in the top base and in the spec bases. The spec bases are sorted
* lexicographically by name. Good top lemmas are returned first, then those of the spec bases.
*/
  def find_induction_lemmas(topBase:Lemmabase, specBases:List[Speclemmabase],sysinfo:Systeminfo)
  : List[(Lemmainfo0,String,String)] = {
    def get_good_top_level_induction_lemmas = {
      // Only sequent lemmas with non-empty induction content count as induction lemmas.
      val topIndLemmas = topBase.theseqlemmas.filterNot(_.lemmagoal.goalseq.indlem_content.isEmpty)
      val goodTopIndLemmas = LemmainfoList.toLemmainfoList(topIndLemmas).
                             filter_good_lemmainfos_for_current_proof(sysinfo,topBase)._1
      goodTopIndLemmas.map((_,"",""))
    }
    def get_spec_bases_induction_lemmas = {
      val nonemptySpecBases = SpeclemmabaseList.toSpeclemmabaseList(specBases).remove_if_empty_lemmas
      // Sorting by name makes the order of spec-base lemmas deterministic.
      val sortedSpecBases = nonemptySpecBases sortWith (_.speclbname < _.speclbname)
      for (sb <- sortedSpecBases; ib <- sb.speclbbases;
           seqLemmas = ib.instlbbase.theseqlemmas;
           indLemmas = seqLemmas.filterNot (_.lemmagoal.goalseq.indlem_content.isEmpty);
           l <- indLemmas)
      yield (l,sb.speclbname,ib.instlbname)
      }
    get_good_top_level_induction_lemmas:::get_spec_bases_induction_lemmas
  }

  def induction_test(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo) : Testresult = {
    val testresult=Lemma.apply_induction_lemma_test(seq,goalinfo,devinfo)
    // An applicable induction lemma is enough. The less-predicate checks below are reached only
    // when it is not.
    if (testresult==Oktestres) Oktestres
    else
    // Goals that already carry a VD induction hypothesis are refused.
    if (!seq.get_vdindhyps(goalinfo).isEmpty) Notestres
    else {
      val sysinfo = devinfo.devinfosysinfo
      val base = devinfo.devinfobase
      val spbases = sysinfo.sysdatas.speclemmabases
      //check if there are either lesspreds or sizefcts
      if (SpeclemmabaseList.toSpeclemmabaseList(spbases).lprds_of_specbases!=Nil || base.get_lprds_from_base!=Nil ||
          SpeclemmabaseList.toSpeclemmabaseList(spbases).sizefcts_of_specs!=Nil || base.get_sizefcts!=Nil ||
          RuleIO.has_tlindfma(seq))
        Oktestres
      else
        Notestres }
  }

  def induction_test_arg(seq:Seq,goalinfo : Goalinfo,devinfo:Devinfo,arg:Rulearg) : Testresult ={
    val testresult=Lemma.apply_induction_lemma_test(seq,goalinfo,devinfo)
    if (testresult==Oktestres && Lemma.apply_induction_lemma_test_arg(seq,goalinfo,devinfo,arg)==Oktestres) Oktestres
    else
    if (! seq.get_vdindhyps(goalinfo).isEmpty) Notestres
    else {
      val sysinfo = devinfo.devinfosysinfo
      val base = devinfo.devinfobase
      val spbases = sysinfo.sysdatas.speclemmabases
      val lessPreds = base.get_lprds_from_base:::
                      SpeclemmabaseList.toSpeclemmabaseList(spbases).lprds_of_specbases

      // Besides the checks per induction-term kind, the substitution must always pass
      // check_substlist.
      if ( arg.indhypargp    &&
           (if (! (arg.indvar.evp || arg.indvar.untilp)) {
             (if (! arg.indvar.alwp  && ! arg.indvar.unlessp && ! arg.indvar.sustainsp && ! arg.indvar.rgboxp)
             //induction over a term
             // term must have the same type as one of the argument types of the predicates from less_preds
             (arg.indvar.termp && FormulaFct.wftypep(arg.indvar.typ,lessPreds map (_.argtypes.head))) else
             //special induction over always formulas.
             //var must be a succedent and the less relation must be the standard less relation.
             //the induction type must be the standard one
             (arg.indtype.standardinductiontypep) && (seq.suc contains arg.indvar)
             && (GlobalSig.nat_less_rop==arg.indpred)) }
           else
           //special induction over ev formulas.
           //var must be an antecedent and the less relation must be the standard less relation.
           //the induction type must be the standard one
           (arg.indtype.standardinductiontypep) && (seq.ant contains arg.indvar)
           && (GlobalSig.nat_less_rop==arg.indpred) )
           &&
           Variables.check_substlist(arg.indsubst.suvarlist,arg.indsubst.sutermlist))
        Oktestres
      else
        Notestres }
  }

  def construct_ind(phis:List[Expr],psis:List[Expr],ind_term:Expr,seqvars:List[Xov], specvars : List[Xov]) : (Expr,Expr,List[Xov]) =
  {
    // The fresh nat variable must avoid both the sequent and the specification variables. It
    // becomes the induction term for every temporal case.
    val ind_var = Variables.get_new_var_for_type(GlobalSig.nat_type, true, seqvars:::specvars, seqvars, true, false)
    val (phi,newboolvarlist1,foundp) =
      if (ind_term.alwp && ind_term.fma.evp) {
        val pos = Primitive.position(ind_term,phis)
        // Primitive.position is 1-based and returns 0 when the term is absent. The antecedent is
        // then left unchanged, and foundp stays false so the succedent is searched instead.
        if (pos==0) (FormulaFct.mk_conjunction(phis),Nil,false)
        else {
          val (alwevfma) = (phis(pos-1))
          // The until condition ind_var = succ(ind_var'') ties the fresh nat counter to the steps
          // before the body holds. The counter must equal succ of its double-primed value at each
          // such step, so it gives a natural-number measure for the induction.
          val untilfma = ExprConstrs.mkuntil(Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var)))),alwevfma.fma.fma)
          (FormulaFct.mk_conjunction(Basicfuns.set(pos,Exprfuns.mkcon(untilfma,alwevfma),phis)),Nil,true)
        }
      } else if (ind_term.evp) {
        val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,phis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error: Cannot find ~A in ~A",ind_term,phis)))
        val evfma = (phis(pos-1))
        val untilfma = ExprConstrs.mkuntil(Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var)))), evfma.fma)
        (FormulaFct.mk_conjunction(Basicfuns.set(pos,untilfma,phis)),Nil,true)
      } else if (ind_term.untilp) {
      val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,phis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error: Cannot find ~A in ~A",ind_term,phis)))
        val utlfma = (phis(pos-1))
        val untilcon = ExprConstrs.mkuntil(Exprfuns.mkcon(Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var)))), utlfma.fma1),utlfma.fma2)
        (FormulaFct.mk_conjunction(Basicfuns.set(pos,untilcon,phis)),Nil,true)
      } else (FormulaFct.mk_conjunction(phis),Nil,false)
    val (psi,newboolvarlist2) =
      // Only one temporal formula is rewritten. Once the antecedent supplied the measure, the
      // succedent is just disjoined as it stands.
      if (foundp) (FormulaFct.mk_disjunction(psis),Nil) else {
      if (ind_term.alwp)
        {
        val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,psis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error in VD induction: Cannot find ~A in ~A",ind_term,psis)))
        val evfma = (psis(pos-1))
        // An always formula is handled through its dual, as the negation of (counter until not
        // body), so the same counter construction as for ev applies.
        val untilfma = Exprfuns.mkneg(ExprConstrs.mkuntil(Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var)))), evfma.fma.neg_fma))
        (FormulaFct.mk_disjunction(Basicfuns.set(pos,untilfma,psis)),Nil)
      } else if (ind_term.unlessp)
      {
        val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,psis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error: Cannot find ~A in ~A",ind_term,psis)))
        val unlsfma = (psis(pos-1))
        val boolvar = DefNewSig.newxov("Boolvar",GlobalSig.bool_type,true,seqvars,seqvars,true,false)
        val untilfma = ExprConstrs.mkuntil(Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var)))), boolvar)
        val unls1 = unlsfma.fma1.split_conjunction
        val unls2 = unlsfma.fma2.split_conjunction
        // Conjuncts of the second unless argument that also occur in the first go into pa._1, and
        // the rest go into pa._2. Only pa._1 is removed from the first argument before it is
        // conjoined with the fresh boolean.
        val pa = unls2 partition (unls1 contains _)
        val newunls1b = FormulaFct.mk_conjunction(Primitive.detdifference(unls1,pa._1):+boolvar)
        val newunls2b = FormulaFct.mk_conjunction(pa._2)
        // The new second argument is equivalent to the old one or (the first argument and the fresh
        // boolean). If no conjunct remains in pa._2, its conjunction is true, so the disjunction is
        // true and the new argument equals the old. A false conjunction leaves newunls1b alone.
        val disfma = if (newunls2b.falsep) newunls1b else Exprfuns.mkdis(newunls2b,newunls1b)
        val newunls2 = FormulaFct.mk_conjunction(pa._1 :+ disfma)
        val untilimp = Exprfuns.mkimp(untilfma,ExprConstrs.mkunless(unlsfma.fma1,newunls2))
        (FormulaFct.mk_disjunction(Basicfuns.set(pos,untilimp,psis)),Nil)
      } else if (ind_term.sustainsp)
      {
        val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,psis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error: Cannot find ~A in ~A",ind_term,psis)))
        val susfma = (psis(pos-1))
        val untilimp = ExprConstrs.mksustains(Exprfuns.mkcon(susfma.fma1,Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var))))),susfma.fma2)
        (FormulaFct.mk_disjunction(Basicfuns.set(pos,untilimp,psis)),Nil)
      }
      else if (ind_term.rgboxp)
      {
        val pos = Basicfuns.orl(() => Primitive.posfail(ind_term,psis),
          () => Basicfuns.print_error_anyfail(Prettyprint.lformat("Internal error: Cannot find ~A in ~A",ind_term,psis)))
        val rgboxfma = psis(pos-1)
        val untilimp = ExprConstrs.mkrgbox(rgboxfma.vl,Exprfuns.mkcon(rgboxfma.rely,Exprfuns.mkeq(ind_var,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(ExprConstrs.mkdprime(ind_var))))),rgboxfma.guar,rgboxfma.inv,rgboxfma.prog,rgboxfma.fma,rgboxfma.exceptions)
        (FormulaFct.mk_disjunction(Basicfuns.set(pos,untilimp,psis)),Nil)
      }
      else Basicfuns.fail

    }
    (phi,psi,ind_var::(newboolvarlist1:::newboolvarlist2))
  }

  /*
   * User induction:
   * proves the sequent gamma => delta by induction over the induction term ind_term0.
   * For a non-standard induction type, phi1 is the implication phi -> psi to be shown
   * and subst_list the substitution used to instantiate it.
   */

  def user_induction(seq:Seq,ginfo:Goalinfo,ind_term0:Expr,ind_type:Inductiontype,
                     phi1:Expr,subst_list:Substlist,lessPreds:List[Op], spec_vars : List[Xov]) : (Tree, List[Op]) = {
    // Any of these outer modalities switches to the temporal construction, where the induction
    // runs over a fresh nat counter instead of ind_term0.
    val ev_indp=(ind_term0.evp || ind_term0.alwp || ind_term0.unlessp || ind_term0.sustainsp || ind_term0.untilp ||
                 ind_term0.rgboxp)
    val gamma=seq.ant
    val delta=seq.suc
    val seqvars = seq.vars

    /* VD: for a temporal induction term the outermost modality decides how the
           induction formula is built. "ind_term" is then the new induction variable
           instead of the original induction term. */

    val (phi, psi, indnatvar_and_boolvars) =
      if(ev_indp) {
              construct_ind(gamma,delta,ind_term0,seqvars,spec_vars)
      }
      else { /* No Varind - ind_term is already provided */
        val (gamma1,delta1) =
          if (ind_type.standardinductiontypep)
          /* In case of a standard induction, the induction hypothesis is removed from
             the conjunction of the antecedent if it is an application of a variable. */

            (FormulaFct.mk_conjunction(
              if (ginfo.indhypp){
                val indhyppos=seq.get_indhyppos(ginfo)
                val indhyp=gamma(indhyppos-1)
                // The hypothesis is dropped only when it is an application of a variable.
                // Otherwise the full antecedent is kept.
                if (indhyp.app && (indhyp.fct.xovp)) ListFct.remove_element(indhyppos,gamma) else gamma
              }
              else gamma), FormulaFct.mk_disjunction(delta))
          else (phi1.fma1,phi1.fma2)
        (gamma1, delta1,List())
      }

    val ind_fma = Exprfuns.mkimp(phi,psi)

    // For the temporal case the head of the returned list is the fresh nat counter, which
    // construct_ind always places first.
    val ind_term = if (ev_indp) indnatvar_and_boolvars.head else ind_term0

    /* theta_phi and theta_psi are phi and psi instantiated with the
       substitution subst_list (unless the induction is standard). */

    val theta = if (ind_type.standardinductiontypep) new Substlist(Nil,Nil) else subst_list
    val theta_phi0 =
      if (ind_type.standardinductiontypep) phi
      else phi.subst(theta.suvarlist,theta.sutermlist,true,false)
    val theta_psi =
      if (ind_type.standardinductiontypep) psi
      else psi.subst(theta.suvarlist,theta.sutermlist,true,false)

    val indterm_allvars = ind_term.allvars
    val indterm_vars = ind_term.vars
    val flexindtermp = indterm_allvars exists (_.flexiblep)

    val all_vars = Primitive.detunion_eq(indnatvar_and_boolvars,Primitive.detunion_eq(indterm_vars,ind_fma.vars))

    // new_var stands for the smaller value in the hypothesis. It must be distinct from the
    // counter, the term's variables and all variables of phi -> psi.
    val new_var = Variables.get_new_var_for_type(ind_term.typ,false,spec_vars,all_vars,true)

    // With flexible variables, new_var cannot be replaced by the term later. Its value is instead
    // fixed by the equation new_var = ind_term.
    val theta_phi = if (flexindtermp) Exprfuns.mkcon(Exprfuns.mkeq(new_var,ind_term),theta_phi0) else theta_phi0

    val (pred_less,used_less_preds) = WhileRules.mkwflesspred(lessPreds,ind_term,new_var)

    val hypo_1 = Exprfuns.mkimp(pred_less,ind_fma)

    /* unless the induction term contains flexible variables, the new variable
       is replaced by the induction term in the hypothesis. */

    val res_hypo = {
      val hypo = {
        // new_var is removed once from the free variables, so it stays free and can be replaced by
        // the induction term afterwards. All other free variables are universally bound.
        val x_list = Primitive.remove_equal_once (new_var, hypo_1.free)
        ExprConstrs.mkall(x_list,hypo_1)
      }

      val res_hypo0 =
        if (flexindtermp) hypo else
        if (ind_term.xovp) hypo.replace(List(new_var),List(ind_term.asInstanceOf[Xov]),false) else
        hypo.subst(List(new_var),List(ind_term), false, false)

      // The outer pall is added only to non-DL formulas.
      if (res_hypo0.DLexprp) res_hypo0 else ExprConstrs.mkpall(res_hypo0)
    }

    /* the free variables of theta_phi that occur neither in theta_psi
       nor in the sequent are existentially quantified. */

    val free_theta_psi = theta_psi.free
    val free_svars = seq.free
    // Variables free only in the instantiated phi would be unconstrained in the first premise, so
    // they are bound existentially there.
    val ex_vars = theta_phi.free.filterNot(x => free_theta_psi.contains(x) || free_svars.contains(x))
    val new_phi = if (ex_vars.isEmpty) theta_phi else ExprConstrs.mkex(ex_vars,theta_phi)

    val tree = {
      val pr1 = new Seq(gamma,new_phi::delta)
      val pr2 = new Seq(theta_psi::gamma,delta)
      val pr3 = new Seq(List(if (flexindtermp) Exprfuns.mkcon(Exprfuns.mkeq(new_var,ind_term),phi) else phi, res_hypo),List(psi))
      // Standard induction yields only the step premise. Otherwise the first two premises also
      // require showing the instantiated phi and using the instantiated psi.
      if (ind_type.standardinductiontypep)
        TreeConstrs.mkvtree(seq,List(pr3),Text("standard user-induction"))
      else
        TreeConstrs.mkvtree(seq,List(pr1,pr2,pr3),Text("user-induction"))
    }
    (tree, used_less_preds)
  }

  /*
 * Applies the induction hypothesis ind_hyp, whose body has the form pred -> (phi -> psi),
 * with the substitution subst_list: the instances of pred and phi have to be shown,
 * the instance of psi may be used.
 */
  def apply_user_induction[A,B](seq:Seq, ind_hyp:Expr, ih_pos:A,
                              subst_list:Substlist) : Tree = {
    //decompose ind_hyp:
    val phi1 = ind_hyp.fma
    // The hypothesis body must have the shape pred -> (phi -> psi). Any other shape fails in these
    // selectors.
    val pred = phi1.fma1
    val phi = phi1.fma2.fma1
    val psi = phi1.fma2.fma2
    //Create the substituted lesspred.
    val theta_pred=pred.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)
    //Create the substituted formula phi
    val theta_phi=phi.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)
    //Create the substituted formula psi
    val theta_psi=psi.subst(subst_list.suvarlist,subst_list.sutermlist,true,false)

    //free variables of theta_psi and of the sequent
    val free_theta_psi=theta_psi.free
    val free_svars=seq.free
    val ex_vars = theta_phi.free.filterNot(x =>
      free_theta_psi.contains(x)    ||
      free_svars.contains (x))

    val new_phi = if (ex_vars.isEmpty) theta_phi else ExprConstrs.mkex(ex_vars,theta_phi)

    val gamma=seq.ant
    val delta=seq.suc
    val tree = {
      // The instantiated less predicate and phi must be proved, and the instantiated psi may then
      // be assumed.
      val pr1 = new Seq(gamma,theta_pred::delta)
      val pr2 = new Seq(gamma,new_phi::delta)
      val pr3 = new Seq(theta_psi::gamma,delta)
      TreeConstrs.mkvtree(seq,List(pr1,pr2,pr3),Text("apply-user-induction"))
    }
    tree
  }

  def apply_induction_test(seq: Seq,goalinfo: Goalinfo,devinfo: Devinfo) : Testresult =
    // The test succeeds only when an induction hypothesis exists and none of its conjuncts is a VD
    // induction hypothesis.
    if (!goalinfo.indhypp || (!seq.get_indhyp(goalinfo).split_conjunction.forall(!_.vdindhypp))) Notestres
    else {
      Oktestres
    }

  /**
   * Any failure inside, including a missing hypothesis, yields Notestres instead of an error.
   */
  def apply_induction_test_arg(seq: Seq,goalinfo: Goalinfo,devinfo: Devinfo,arg: Rulearg) : Testresult = Basicfuns.orl(()=>
    if (!goalinfo.indhypp) Basicfuns.fail else {

      val ind_hyp0 = seq.get_indhyp(goalinfo)

      val ind_hyp = if (ind_hyp0.pallp) ind_hyp0.fma else ind_hyp0

      // A substitution list must cover exactly the hypothesis's bound variables. A term list is
      // checked against those variables in order.
      if  ((arg.substlistargp &&
           Variables.check_substlist (arg.substlist.suvarlist, arg.substlist.sutermlist)
           && Primitive.set_equal_eq(arg.substlist.suvarlist, ind_hyp.vl)) ||
           (arg.termlistargp && Variables.check_substlist (ind_hyp.vl, arg.thetermlist)))
         Oktestres else Notestres
      }
    , ()=>Notestres)

  def apply_induction_rule_arg(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo,arg: Rulearg): Ruleresult =
      {
        val fmas=seq.ant
        val hypo_pos=seq.get_indhyppos(goalinfo)
        val hypo0=fmas(hypo_pos-1)
        val hypo=if (hypo0.pallp) hypo0.fma else hypo0

        // A bare term list is paired positionally with the hypothesis's bound variables.
        val theta = if (arg.termlistargp) Substlist(hypo.vl,arg.thetermlist) else arg.substlist
        val extras=Proofextras(List(Extraterms(theta.sutermlist)))

        // The check aborts via print_error_fail, so apply_user_induction never sees a substitution
        // over the wrong variables.
        if (! Primitive.set_equal_eq (theta.suvarlist, hypo.vl))
          Basicfuns.print_error_fail(Prettyprint.lformat("APPLY-INDUCTION-RULE-ARG: Wrong substitution for apply induction: ~%~A~2%~A", theta,hypo0))
        val sysinfo=devinfo.devinfosysinfo
        val ind_res=InductionRule.apply_user_induction(seq,hypo,hypo_pos,theta)

        Ruleresult("apply induction",ind_res,Refineredtype,Substlistarg(theta),
          Termlistrestarg(theta.sutermlist),extras)
  }

  def match_apply_induction_subst_both[A] (seq:Seq, goalinfo:Goalinfo, sysinfo:Systeminfo, pos:Int,
                                           allvars:List[Xov],base:A)
                                           : (List[Substlist],Boolean) =
   {val syoptions = sysinfo.sysoptions
    val datas = sysinfo.sysdatas
    val specs = datas.speclemmabases
    val simpstuff = datas.datasimp
    val easyrules=simpstuff.deasyrules
    val substinfo=
      Basicfuns.orl(()=> goalinfo.get_goal_heuristic_info("induction substitutions").thelquantinfo,()=>Nil)
    val res=seq.get_apply_induction_substitutions_old(pos,simpstuff,syoptions,easyrules,substinfo,Heuinteractivetype)

    (res._1.map(res1 => SubstitutionFct.sort_substlist(res1.substreslist,allvars)).distinct,res._2)
   }

  def apply_induction_rule(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) : Ruleresult = {
    val pos = seq.get_indhyppos(goalinfo)
    val hypo0 = seq.ant(pos-1)
    val hypo = if (hypo0.pallp) hypo0.fma else hypo0
    val allvars = hypo.vl
    val substinfo = Basicfuns.orl(() => goalinfo.get_goal_heuristic_info("induction substitutions").
                      thelquantinfo, () => Nil)
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val (substs,closingp) =
       // A Stoperror from the heuristic leaves no substitutions and no closing result, so the
       // choice falls to interactive input.
       try match_apply_induction_subst_both(seq,goalinfo,sysinfo,pos,allvars,base)
       catch {case Stoperror => (Nil,false)}
    val csig = (devinfo.get_unitinfo).unitinfocursig
    val sulist = if (closingp) substs.head
                 else
                   RuleIO.get_match_apply_induction_input_print_used_substs (allvars, hypo0,substs,
                                                                             seq.free,
                                                                             QuantInst.get_used_substs(GlobalSig.true_op, substinfo),
                                                                             csig)
    // Bad entries for the hypothesis's variables are removed before the substitution is applied.
    val good_sulist = Variables.remove_bad_subst(hypo.vl,sulist)
    apply_induction_rule_arg(seq,goalinfo,testres,devinfo,Substlistarg(good_sulist))
  }
}
