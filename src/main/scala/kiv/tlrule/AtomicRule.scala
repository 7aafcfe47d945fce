/*
 * Implements the "tl atomic" proof rule for a program formula whose leading statement is atomic: a
 * varprog expression in the antecedent, or a rely-guarantee box or diamond in the succedent. The
 * test functions pass a side-specific predicate to the generic RuleGenerator drivers, and every
 * rule entry point ends in gen_tl_atomic_rule. That function moves the chosen formula to the front
 * of its side and splits off the atomic step. The step is either kept inline or run as a
 * dynamic-logic diamond over fresh static copies of its variables. Which premises are built
 * depends on whether the step's guard can be shown from the rest of the sequent.
 */
package kiv.tlrule

import kiv.dataasm.PredLogicPOs
import kiv.expr._
import kiv.heuristic.Oldstatevarsinfo
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog.{Asg, Comp, Parasg1, ProgFct}
import kiv.proof.{Fmainfo, Goalinfo, Seq, Text, TreeConstrs}
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, Leftloc, Newinfosrestarg, Refineredtype, Rightloc, RuleGenerator, Rulearg, Ruleresult, Testresult}
import kiv.signature.GlobalSig
import kiv.spec.Morphism
import kiv.spec.Varren
import kiv.tl.{Decompose, Param}

import kiv.util._
import kiv.util.ScalaExtensions._
import Primitive._
import Basicfuns._


object AtomicRule {

  /**
   * Applies only to a varprog expression when leftp is set, and only to an rgbox or rgdia
   * otherwise; in both cases the first statement of the leading sequential composition must be
   * atomic.
   */
  def tl_atomic_pred(leftp : Boolean)(phi : Expr, devinfo : Devinfo) : Boolean =
    (if (leftp) phi.varprogexprp else phi.rgboxp || phi.rgdiap) && phi.prog.leading_seq_stm.atomicp
    
  /**
   * Argument version: the right-side predicate is checked at the formula position carried in
   * rulearg.
   */
  def tl_atomic_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = 
    RuleGenerator.gen_test_arg_right(tl_atomic_pred(false))(seq, goalinfo, devinfo, rulearg)

  def tl_atomic_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = 
    RuleGenerator.gen_test_arg_left(tl_atomic_pred(true))(seq, goalinfo, devinfo, rulearg)
 
  /**
   * Version without an argument: the generic right-side driver does the search for a matching
   * formula.
   */
  def tl_atomic_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = 
    RuleGenerator.gen_test_right(tl_atomic_pred(false))(seq, goalinfo, devinfo)

  def tl_atomic_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_atomic_pred(true))(seq, goalinfo, devinfo)


  /**
   * Both argument versions fix leftp and share gen_tl_atomic_rule.
   */
  def tl_atomic_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult =
    gen_tl_atomic_rule(false, seq, goalinfo, testresult, devinfo, rulearg)
     
  def tl_atomic_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult =
    gen_tl_atomic_rule(true, seq, goalinfo, testresult, devinfo, rulearg)
  
  /**
   * Hands the rule name, the right-side predicate and the argument version to the generic
   * right-rule builder.
   */
  def tl_atomic_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = 
    RuleGenerator.gen_rule_right("tl atomic right", tl_atomic_pred(false), tl_atomic_r_rule_arg)(seq, goalinfo, testresult, devinfo)
 
  def tl_atomic_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = 
    RuleGenerator.gen_rule_left("tl atomic left", tl_atomic_pred(true), tl_atomic_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  
  /**
   * Builds the premises for phi, which is the first formula of its side once rotated; seq stays
   * the conclusion of the proof tree built at the end.
   */
  def gen_tl_atomic_rule(leftp : Boolean, seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = {
     
     // Resets the formula infos to defaults, one per formula, flagged true in the antecedent and
     // false in the succedent.
     def gen_ginfo(ant : List[Expr], suc : List[Expr]) : Goalinfo =
        goalinfo.setAntfmainfos(ant.map(e=>Fmainfo.default_fmainfo(true))).setSucfmainfos(suc.map(e=>Fmainfo.default_fmainfo(false)))
      def gen_prem(ant : List[Expr], suc : List[Expr]) : (Seq, Goalinfo) = 
        (Seq(ant, suc), gen_ginfo(ant, suc))
      def gen_prem2(seq : Seq) : (Seq, Goalinfo) = 
        (seq, gen_ginfo(seq.ant, seq.suc)) 
     // A position argument rotates the chosen formula, and its goal info, to the front of its
     // side; Emptyarg assumes the formula already sits at position 1.
     val (rot_seq, rot_ginfo, fpos) = rulearg match {
       case Fmaposarg(fmapos@Fmapos(theloc, thepos)) => 
         (if (theloc.leftlocp) Seq(ListFct.rotate_elem(thepos, seq.ant), seq.suc)
         else Seq(seq.ant, ListFct.rotate_elem(thepos, seq.suc)),
           goalinfo.rotate_info(List(fmapos)), fmapos)
       case Emptyarg => (seq, goalinfo, Fmapos(if (leftp) Leftloc else Rightloc, 1))
       case _ => ???
      } 
      // The asserts repeat the side split of tl_atomic_pred: a varprog expression on the left, a
      // non-varprog formula on the right.
      val (gamma, phi, delta) = if (leftp) { rot_seq match { case Seq(p::g, d) =>
        assert (p.varprogexprp)
        (g, p, d)
        }}
      else { rot_seq match { case Seq(g, p::d) =>
        assert (!p.varprogexprp)
        (g, p, d)
        }}
        
     // flatten_comp yields the atomic statement as head and the remaining statements as
     // residual_prog; the pattern needs a non-empty list.
     val (atomic_prog::residual_prog) = phi.prog.flatten_comp
     val atomic_body = atomic_prog.prog
     // When isAtomic holds, the atomic body can stay in the temporal program and no fresh
     // variables are needed.
     val is_simpleatomicstep = atomic_body.isAtomic

     val seqvars = rot_seq.vars
     // pats grows with every batch of fresh variables, so each later request sees the earlier
     // ones.
     var pats = seqvars
     val (new_progfma, x_prog_vars) = 
      if (is_simpleatomicstep) {
        val newtlprogfma = phi match {
          case Varprogexpr(vl, p) => Varprogexpr(vl, ProgFct.mk_comp_2(atomic_body::residual_prog))
          case Rgbox0(vl, rely, guar, inv, p, a, excps) => Rgbox0(vl, rely, guar, inv, ProgFct.mk_comp_2(atomic_body::residual_prog), a, excps)
          case Rgdia0(vl, rely, guar, inv, run, p, a, excps) => Rgdia0(vl, rely, guar, inv, run, ProgFct.mk_comp_2(atomic_body::residual_prog), a, excps)
          case _ => throw Usererror(Prettyprint.lformat("unsupported formula ~A in gen_tl_atomic_rule", phi))
        }
      val x_prog_vars = List[Xov]()
      (newtlprogfma, x_prog_vars)
      }
      else {     
        // Every variable the body assigns must be in phi's variable list.
        val asgvars = atomic_body.asgvars
        assert(ListFct.subset_eq(asgvars, phi.vl))
        val forbs = seqvars

        // Static counterparts of the assigned variables, requested with the sequent's variables as
        // forbidden names.
        val x_asg_vars = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs, devinfo)
        pats = x_asg_vars ::: pats    
        val f_other_vars = detdifference_eq(atomic_body.allvars, asgvars)

        // Variables the body uses without assigning get their own counterparts, with the assigned
        // ones' counterparts also forbidden.
        val x_other_vars = Variables.get_new_static_vars_if_needed(f_other_vars, pats, forbs ::: x_asg_vars, devinfo)
        val f_prog_vars = asgvars ::: f_other_vars
        val x_prog_vars = x_asg_vars ::: x_other_vars
        // Both lists put assigned variables first, so zip pairs each flexible variable with its
        // own counterpart; for example, asgvars [x] and others [y] pair x with its copy, then y
        // with its copy.
        val morphism = Morphism(f_prog_vars.zip(x_prog_vars).map(p => { val(flex, xov) = p; Varren(flex, xov) } ))
        val x_atomic_body = atomic_body.ap_morphism(morphism)

        // dl_atomic_prog first copies each flexible value into its counterpart, then runs the
        // renamed body on the copies only.
        val f_x_mapping = f_prog_vars.zip(x_prog_vars).map(p => { val(flex, pre) = p; Asg(pre, flex) } )
        val dl_atomic_prog = Comp(Parasg1(f_x_mapping), x_atomic_body)

        // The residual temporal program starts by writing the counterparts of the assigned
        // variables back into the flexible variables.
        val asg_result = Parasg1(asgvars.zip(x_asg_vars).map(p => { val(flex, post) = p; Asg(flex, post) }))
        val tl_residual_progfma = phi match {
          case Varprogexpr(vl, p) => Varprogexpr(vl, ProgFct.mk_comp_2(asg_result::residual_prog))
          case Rgbox0(vl, rely, guar, inv, p, a, excps) => Rgbox0(vl, rely, guar, inv, ProgFct.mk_comp_2(asg_result::residual_prog), a, excps)
          case Rgdia0(vl, rely, guar, inv, run, p, a, excps) => Rgdia0(vl, rely, guar, inv, run, ProgFct.mk_comp_2(asg_result::residual_prog), a, excps)
          case _ => throw Usererror(Prettyprint.lformat("Unsupported formula ~A in gen_tl_atomic_rule.", phi))
        }
        // A varprog formula is wrapped in Diae, and both rely-guarantee forms in Sdiae, with the
        // rewritten residual formula as the postcondition.
        val newprogfma = phi match {
          case Varprogexpr(vl, p) => Diae(dl_atomic_prog, tl_residual_progfma, ExceptionSpecification.default_dia)
          case Rgbox0(vl, rely, guar, inv, p, a, excps) => Sdiae(dl_atomic_prog, tl_residual_progfma, ExceptionSpecification.default_dia)
          case Rgdia0(vl, rely, guar, inv, run, p, a, excps) => Sdiae(dl_atomic_prog, tl_residual_progfma, ExceptionSpecification.default_dia)  
          case _ => throw Usererror(Prettyprint.lformat("Unsupported formula ~A in gen_tl_atomic_rule.", phi))
        }
      (newprogfma, x_prog_vars)
    }
    
      // Premises are prepended here and reversed at the end, so their final order is the order of
      // creation.
      var rule_prems = List[(Seq, Goalinfo)]()
      
      // the step counts as non-blocking if the uniform logic test of its guard succeeds;
      // then the guard itself becomes a premise (unless it is true)
      val nonblocking = orl({RuleGenerator.logic_test_uniform(atomic_prog.simplebxp, Seq(gamma, delta), goalinfo, devinfo, true) ;true}, false)
      if (nonblocking) {
    	  if (!(atomic_prog.simplebxp==GlobalSig.true_op)) 
    	    rule_prems = ((Seq(gamma, atomic_prog.simplebxp::delta), goalinfo))::rule_prems
      }
      
      // Nonblocking case: the guard-conditioned program formula goes into the antecedent for a
      // varprog and into the succedent for a rely-guarantee formula; the goal info is kept as it
      // is.
      if (nonblocking) 
    	  if (!phi.rgdiap && !phi.rgboxp) 
    	    rule_prems = ((Seq(FormulaFct.mk_t_f_con(atomic_prog.simplebxp, new_progfma)::gamma, delta), goalinfo))::rule_prems
          else rule_prems = ((Seq(gamma, FormulaFct.mk_t_f_imp(atomic_prog.simplebxp, new_progfma)::delta), goalinfo))::rule_prems
      else {
        // Blocking varprog case with two premises: first the step blocks (guard false, not the
        // last step, Blocked, variables unchanged) and phi holds in the next state; then the guard
        // holds and the new program formula runs.
        if (!phi.rgdiap && !phi.rgboxp) {
          if (phi.varprogexprp) {
            val blocked_step = FormulaFct.mk_conjunction(List(Exprfuns.mkneg(atomic_prog.simplebxp), Exprfuns.mkneg(Laststep), Blocked, Param.mkprimedeqs(phi.vl)))
          rule_prems = gen_prem(Exprfuns.mkcon(blocked_step, ExprConstrs.mksnx(phi))::gamma, delta)::rule_prems
          rule_prems = gen_prem(Exprfuns.mkcon(atomic_prog.simplebxp, new_progfma)::gamma, delta)::rule_prems
         }
        }
        else {
          // Conjuncts of the always-formulas in gamma; the rely-like ones relate only primed and
          // double-primed variables.
          val alwaysfmas = gamma.filterType[Alw].map(x=>x.fma).flatMap(x=>x.split_conjunction)
          val specvars = devinfo.get_unitinfo.unitinfocursig.xovlist
          val always_rely = alwaysfmas.filter(fma1 => fma1.plfmap && fma1.unprimedvars.isEmpty && 
                                 fma1.primedvars.nonEmpty && fma1.dprimedvars.nonEmpty)
          val always_rely_nopd = always_rely.filter(x=>(RGInvariant.eqPDVar(x)).isEmpty)
          val ext_fullrely = FormulaFct.mk_t_f_conjunction(phi.fullrely.split_conjunction++always_rely) 
          val ext_fullrely_red = FormulaFct.mk_t_f_conjunction(phi.rely.split_conjunction++always_rely_nopd)
          // State formulas of gamma and delta are frozen by renaming flexible variables to static
          // copies.
          val gamma_fmas = gamma.filter(x=>x.unprimedplfmap)
          val delta_fmas = delta.filter(x=>x.unprimedplfmap)
          val (flexible_seqvars, static_seqvars) = seqvars.partition(x=>x.flexiblep)
          val new_static_seqvars = Variables.get_new_static_vars_if_needed(flexible_seqvars, pats, static_seqvars, devinfo)
          val mapping = flexible_seqvars.zip(new_static_seqvars)
          val (static_gamma_fmas, static_delta_fmas) = 
            (gamma_fmas.map(x=>x.mapping_apply_expr(mapping)), delta_fmas.map(x=>x.mapping_apply_expr(mapping)))
          // In the rely, a primed flexible variable becomes its frozen copy and a double-primed
          // one becomes the plain variable, so a rely x' <= x'' reads x0 <= x against the frozen
          // state.
          val blocked_rely = ext_fullrely.mapping_apply_expr(mapping.flatMap(p=>{val (flex, xov) = p; List((Prime(flex), xov),(Dprime(flex), flex))}))
          val (new_gamma, new_delta) = (blocked_rely::static_gamma_fmas, static_delta_fmas)
          
          val extract_always_unprimed = alwaysfmas.filter(x=>x.unprimedplfmap)
          // The guard, the frozen context and the unprimed always-facts imply the new program
          // formula or one of the frozen delta formulas.
          val new_phi = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(atomic_prog.simplebxp::new_gamma++extract_always_unprimed),
              FormulaFct.mk_t_f_disjunction(new_progfma::new_delta))
      
          // new_phi is placed at succedent position 1; unprimed state formulas become true in the
          // antecedent and false in the succedent, and other formulas are restricted by Decompose.
          val rest_seq = CompoundSplit.restrict_sucpos_seq(1, new_phi, Seq(gamma, new_phi::delta), 0, 
              (e : Expr, antp : Boolean) => if(e.unprimedplfmap){if (antp) GlobalSig.true_op else GlobalSig.false_op} 
                                            else Decompose.restrict_phi_postfix(e, antp))
                    
          if (!(ext_fullrely_red==GlobalSig.true_op)) { //no rely, no need for transitivity check
            // The reduced rely must be reflexive and transitive over the specification's
            // variables.
            rule_prems = gen_prem2(PredLogicPOs.predicateReflexivePO(ext_fullrely_red, List(), specvars))::rule_prems
            rule_prems = gen_prem2(PredLogicPOs.predicateTransitivePO(ext_fullrely_red, List(), specvars))::rule_prems
          }
          // For a diamond, the run condition with the frozen context must establish the guard.
          if (phi.rgdiap) rule_prems = gen_prem(List(FormulaFct.mk_t_f_conjunction(phi.run::new_gamma)),
              List(atomic_prog.simplebxp))::rule_prems
          
          // The new static variables are added to the "oldstatevars" heuristic info, which counts
          // as empty if absent; only the restricted sequent gets the new info.
          val prevoldstatevars = orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars, List[Xov]())
          val nextoldstatevars = detunion_eq(prevoldstatevars, detunion_eq(x_prog_vars, new_static_seqvars))
          val newgoalinfo =goalinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(nextoldstatevars))
          
          rule_prems = (rest_seq, newgoalinfo)::rule_prems
        }
      }
         
      // Each premise's goal info records its own 1-based index through setFromrule.
      val (prems, ginfos0) = rule_prems.reverse.unzip
      val ginfos = ginfos0.zipWithIndex.map(p=>{val (ginfo, index) = p; ginfo.setFromrule(index + 1) } )
      val rule_name  = "tl atomic " + (if (leftp) "left" else "right")
      Ruleresult(rule_name, TreeConstrs.mkvtree(seq, prems, Text(rule_name)), Refineredtype, rulearg, Newinfosrestarg(ginfos), testresult)
    }
}
