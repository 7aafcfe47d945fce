/*
 * Applies a stored lemma whose single succedent formula is a procedure call with a postcondition
 * to a matching call formula in the goal's succedent. checkArguments is a cheap filter: it accepts
 * only when both formulas call the same procedure, and it rejects one termination mismatch. apply
 * loads the lemma from the current lemma base or from a specification lemma base. It then matches
 * the two calls, completes the instantiation and renames the lemma apart from the sequent. Finally
 * it builds seven premises and turns them into a lemma tree, whose rest argument update passes to
 * UpdateFunctions.
 */
package kiv.rule

import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.util.Basicfuns._
import kiv.prog.Call
import kiv.proof.{Seq, Goalinfo, Tree, Maingoaltype, Pllemmagoaltypeinfo, Text}
import kiv.expr._
import kiv.rewrite.Simpllist
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{Brancherror, ListFct, Primitive}
import kiv.util.Primitive._
import kiv.dataasm.PredLogicPOs._
import kiv.expr.Exprfuns.mk_con_equation
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import Rewritelemma.complete_insts_and_get_match_lemma_input

/**
 * Rule named "apply program lemma"; it is offered only for goals of Maingoaltype.
 */
object ApplyGivenProgramLemmaRule extends Rule ("apply program lemma", Set(Maingoaltype)) {

/**
 * Without an argument the rule reports no test result; the argument-based test is checkArguments.
 */
def check (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
  Notestres
}

  // Fast check whether the rule may apply; necessary condition only:
  // active formula and lemma need to call the same procedure.
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult = {
    args match {
      // Only a Rewritearg carrying exactly one path is considered; any other argument reaches the
      // final Notestres.
      case Rewritearg(optspecinst, lemmaname, _, _, _, (List(path), _)) =>
        val sysinfo = devinfo.devinfosysinfo
        // With no specification instance the lemma comes from the current base; otherwise the
        // instance pair selects a specification lemma base.
        val lemmabase = if (optspecinst.isEmpty) {
          val base = devinfo.devinfobase
          // reject lemmas that would make the current proof cyclic
          if (base.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname))
            // A lemma that would make the running proof depend cyclically on itself is rejected
            // early.
            return Notestres
          base
        } else {
          val spbases = sysinfo.sysdatas.speclemmabases
          // The second argument of orl is a return of Notestres, so taking that branch exits
          // checkArguments as a whole.
          orl(spbases.get_speclemmabase(optspecinst.get._1, optspecinst.get._2), return Notestres)
        }
        val lemma = orl(lemmabase.theseqlemmas.get_lemma(lemmaname).thelemma, return Notestres)
        // The path must lead to exactly one formula; any other count fails this pattern.
        val List((cprogfma, _)) = seq.find_expr_to_path(path)._1
        val ccall = cprogfma.leading_seq_stm_phi
        lemma.suc match {
          case List(pprogfma) =>
            val pprogfmaRed = pprogfma.remove_leadingannotations
            pprogfmaRed match {
              case FormulaPattern.Progfma(pcall: Call, _, _) =>
                if (ccall.isInstanceOf[Call] && pcall.isInstanceOf[Call] && ccall.proc.procsym == pcall.proc.procsym) {
                  // A lemma formula with diap is not accepted for a procedure that is not determp
                  // when the goal formula lacks diap; every other same-procedure case is
                  // Oktestres.
                  if (pprogfmaRed.diap && !ccall.proc.determp && !cprogfma.diap) Notestres
                  else Oktestres
                } else Notestres
              case _ => Notestres
            }
          case _ => Notestres
        }
      case _ => Notestres
    }
  }

  def update (tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = {
    // All tree bookkeeping is done by the shared update function, driven by the rest argument
    // built in apply.
    UpdateFunctions.update_apply_program_lemma(tree, goalinfo, restargs)
  }

  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    // Interactive use goes through apply with interactive = true, so this entry point just fails.
    fail

  /** Checks whether `post` determines all variables `free` in terms of variables `bound`.
    * This is conservative: only equations `x = t` or `t = x` are recognized.
    */
  private def hasFunctionalDependency(post: Expr, free: List[Xov], bound: List[Xov]): Boolean = {
    // conjunct to obtain affirmation about each variable in free
    val determined : List[Xov] = post.split_conjunction collect {
      // Example: post "y = x + 1 ∧ z > 0" with free [y] and bound [x] yields [y]. A conjunct y = z
      // + 1 is ignored because z is not bound.
      case FormulaPattern.Equ(x:Xov,t) if free.contains(x) && ListFct.subset_eq(t.free, bound ) => x
      case FormulaPattern.Equ(t,x:Xov) if free.contains(x) && ListFct.subset_eq(t.free, bound ) => x
    }

    // Comparison is as sets, so an extra equation for an already determined variable changes
    // nothing; an empty free list with no equations gives true.
    Primitive.set_equal_eq(determined,free)
  }

  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult,
                          devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // The second result, the functional-dependency flag, is dropped here.
    apply(seq, goalinfo, testres, devinfo, arg, false)._1

  def apply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo,
             arg : Rulearg, interactive : Boolean) : (Ruleresult, Boolean) = { arg match {
  // old_inst is an instantiation supplied with the argument; rotp and the goal are handed on to
  // the interactive completion step.
  case rewritearg@Rewritearg(optspecinst, lemmaname, _, old_inst, rotp, (List(path), _)) =>
    val old_subst = old_inst.to_substlist
    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    val acilist = simpstuff.dsimplist.acilist
    // Unlike checkArguments, this lookup has no cycle check and no fallback, so it relies on the
    // argument having been tested.
    val lemmabase = if (optspecinst.isEmpty) devinfo.devinfobase
    else {
      val spbases = sysinfo.sysdatas.speclemmabases
      spbases.get_speclemmabase(optspecinst.get._1, optspecinst.get._2)
    }
    val nonadjlemma_withannotations = lemmabase.theseqlemmas.get_lemma(lemmaname).thelemma
    // The lemma must have exactly one succedent formula. Annotations are stripped only for
    // matching, while the annotated lemma stays the first premise and the recorded argument.
    val Seq(nonadjlemmaant, List(nonadjlemmasuc)) = nonadjlemma_withannotations
    val nonadjlemma = Seq(nonadjlemmaant, List(nonadjlemmasuc.remove_leadingannotations))
    val nonadjlemma_fvars = nonadjlemma.free
    // The path must have the form [1, 0, i], and i indexes the succedent; e.g. [1, 0, 2] selects
    // seq.suc(2).
    val List(1, 0, fmapos) = path
    val origfma = seq.suc(fmapos)
    val List(nonadjpprogfma) = nonadjlemma.suc
    val cprogfma = origfma.split_leadingstm
    val ccall = cprogfma.prog
    val capl = ccall.apl
    val cpost = cprogfma.fma
    val nonadjpcall = nonadjpprogfma.prog
    val nonadjpapl = nonadjpcall.apl
    val nonadjppost = nonadjpprogfma.fma
    val (nonadjprely,nonadjpguar_weak,nonadjpguar_full,nonadjpinv) = if (nonadjpprogfma.RGFmap) {
      val nonadjapl = nonadjpprogfma.prog.apl
      val nonadjunchangedvars = detdifference_eq(nonadjpprogfma.vl,nonadjapl.avarparams.map(_.top_fctvar) ++ nonadjapl.aoutparams.map(_.top_fctvar))
      val nonadjeqs = nonadjunchangedvars.map{case variable  => FormulaPattern.Eq(Prime(variable),variable)}
      (nonadjpprogfma.rely,nonadjpprogfma.guar,FormulaFct.mk_t_f_conjunction(nonadjpprogfma.fullguar :: nonadjeqs),nonadjpprogfma.inv)
    } else { (GlobalSig.true_op,GlobalSig.true_op,GlobalSig.true_op,GlobalSig.true_op) }

    // Calls to different procedure symbols cannot be matched, so the rule fails.
    if (ccall.proc.procsym != nonadjpcall.proc.procsym) fail
    // casgs lists the goal call's var and out arguments, i.e. the variables the call may assign.
    val cvrefs= capl.avalueparams; val crefs= capl.avarxovs; val couts= capl.aoutxovs; val casgs= crefs ++ couts
    val nonadjpvrefs= nonadjpapl.avalueparams; val nonadjprefs= nonadjpapl.avarxovs; val nonadjpouts= nonadjpapl.aoutxovs; val nonadjpasgs= nonadjprefs ++ nonadjpouts

    val (nonadjsuvarlist01, nonadjsutermlist01) =
      // Matching the lemma formula against the goal formula yields parallel variable and term
      // lists binding lemma variables to goal terms.
      cprogfma.acmatch_progfma_old(nonadjpprogfma, Simpllist.null_acilist, false)._1

    // Old instantiation entries produce a pair only for variables that are free in the lemma and
    // not already bound by the match; all other entries reach fail.
    val nonadjreuse = ListFct.mapremove2((x:Xov,t:Expr) => if (!nonadjsuvarlist01.contains(x) && nonadjlemma_fvars.contains(x)) (x,t)
    else {fail} ,old_subst.suvarlist,old_subst.sutermlist)
    val nonadjsuvarlist = nonadjsuvarlist01 ++ Primitive.fsts(nonadjreuse)
    val nonadjsutermlist = nonadjsutermlist01 ++ Primitive.snds(nonadjreuse)

    val nonadjrestvars = detdifference_eq(nonadjlemma_fvars, nonadjsuvarlist)
    // each remaining variable is instantiated by at most one trivial equation of the antecedent
    var eq_vars = new collection.mutable.HashSet[Xov]()
    val nonadjtriv_ant_inst = nonadjlemma.ant collect {
      // For each unbound lemma variable, the first antecedent equation x = t or t = x whose t uses
      // only matched variables supplies its value. eq_vars makes later equations for the same x
      // ignored.
      case FormulaPattern.Equ(x:Xov, term) if nonadjrestvars.contains(x) && !eq_vars.contains(x) && subsetp_eq(term.free, nonadjsuvarlist) =>
        eq_vars += x
        (x, term)
      case FormulaPattern.Equ(term, x:Xov) if nonadjrestvars.contains(x) && !eq_vars.contains(x) && subsetp_eq(term.free, nonadjsuvarlist) =>
        eq_vars += x
        (x, term)
    }

    val (nonadjxs1, nonadjys1) = nonadjtriv_ant_inst.unzip
    val allvars = nonadjsuvarlist ++ nonadjxs1
    // The guard ensures these terms mention only matched variables, so one substitution with the
    // matched terms puts them fully in the goal's vocabulary.
    val allterms = nonadjsutermlist ++ nonadjys1.map(_.subst(nonadjsuvarlist, nonadjsutermlist, false, false))
    val nonadjinst_and_triv = Instlist(allvars.zip(allterms).toMap, old_inst.tysubst)
    val nonadjrestvars_no_triv = detdifference_eq(nonadjrestvars, nonadjxs1)

    val nonadjtheta : Instlist = if(interactive) { // completes the instantiation of the remaining variables
      complete_insts_and_get_match_lemma_input(nonadjlemma_fvars, List(nonadjinst_and_triv), lemmaname, nonadjlemma, rotp, seq.free, seq, nonadjrestvars_no_triv, goalinfo, devinfo, "Apply program lemma")
    }
    else {
      // Non-interactively, any variable still uninstantiated makes the rule fail instead of asking
      // the user.
      if(!nonadjrestvars_no_triv.isEmpty)
        fail
      else
        nonadjinst_and_triv
    }

    /* ----------- Construct adjusted lemma ----------- */
    val toren = nonadjlemma.vars
    val seqvars = seq.vars
    // Every lemma variable gets a name disjoint from the sequent's variables, so lemma and goal
    // cannot clash.
    val rens = DefNewSig.new_xov_list(toren, seqvars, seq.allvars, true)
    val adjlemma = nonadjlemma.replace_seq(toren, rens, true)
    // Only the instantiated variables are renamed; the terms already use goal variables.
    val adjsubst = nonadjtheta.subst.map( vter => (vter._1.repl_xov(toren, rens),vter._2))
    val adjtheta = Instlist(adjsubst, old_inst.tysubst)
    val adjlemma_fvars = adjlemma.free

    /* ----------- Ingredients for premises ----------- */
    val List(adjpprogfma) = adjlemma.suc
    val adjpcall = adjpprogfma.prog
    val adjpapl = adjpcall.apl
    val adjppost = adjpprogfma.fma
      // For rely-guarantee formulas, the full guarantee is strengthened by x' = x for each
      // variable in vl that is not a var or out parameter. E.g. vl [a, b, c] with var a and out b
      // adds c' = c.
      val (adjprely,adjpguar_weak,adjpguar_full,adjpinv) = if (adjpprogfma.RGFmap) {
        val adjapl = adjpprogfma.prog.apl
        val adjunchangedvars = detdifference_eq(adjpprogfma.vl,adjapl.avarparams.map(_.top_fctvar) ++ adjapl.aoutparams.map(_.top_fctvar))
        val adjeqs = adjunchangedvars.map{case variable  => FormulaPattern.Eq(Prime(variable),variable)}
        (adjpprogfma.rely,adjpprogfma.guar,FormulaFct.mk_t_f_conjunction(adjpprogfma.fullguar :: adjeqs),adjpprogfma.inv)
      } else { (GlobalSig.true_op,GlobalSig.true_op,GlobalSig.true_op,GlobalSig.true_op) }
      val adjvrefs= adjpapl.avalueparams; val adjprefs= adjpapl.avarxovs; val adjpouts= adjpapl.aoutxovs; val adjpasgs= adjprefs ++ adjpouts
    val adjforbs = adjlemma.vars ++ seqvars
    // Critical variables are lemma free variables the call does not assign; they get fresh static
    // names that freeze their pre-call values.
    val adjcritvars = detdifference_eq(adjlemma_fvars, adjpasgs)
    var pats = seqvars
    val adjnewvars = Variables.get_new_static_vars_if_needed(adjcritvars, pats, adjforbs, devinfo)
    // pats collects every fresh variable chosen so far, so later requests do not reuse one.
    pats = adjnewvars ::: pats
    // E.g. lemma p(n; r) with post r = n * 2 against goal p(5; y): n maps to a fresh n0 and r maps
    // to y, so the post becomes y = n0 * 2, and premise 2 assumes n0 = 5.
    val adjtheta_ppost = (adjcritvars ++ adjpasgs).zip(adjnewvars ++ casgs)

    val (adjpguar_ant,adjpguar_suc) = if (adjpprogfma.RGFmap) {
      // The weak guarantee must not mention double-primed variables.
      assert(adjpguar_weak.dprimedvars.isEmpty, adjpguar_weak.dprimedvars)
      val adjallVars = adjpguar_weak.allvars
      val adjnewStaticUnprimed = Variables.get_new_static_vars_if_needed(adjallVars, pats, adjforbs ++ adjnewvars, devinfo)
      pats = adjnewStaticUnprimed ::: pats
      val adjnewStaticPrimed = Variables.get_new_static_vars_if_needed(adjallVars, pats, adjforbs ++ adjnewvars ++ adjnewStaticUnprimed, devinfo)
      val adjmappingUnprimed = adjallVars zip adjnewStaticUnprimed
      val adjpreMappingPrimed = (adjallVars map {Prime(_)}) zip adjnewStaticPrimed
      // a primed variable that is mapped by adjtheta_ppost takes that mapping
      val adjmappingPrimed = adjpreMappingPrimed map { case m =>
        val adjmappedOpt = adjtheta_ppost.find(_._1 == m._1.vari)
        if (adjmappedOpt.isDefined) {
          val (v, v0) = adjmappedOpt.get
          (Prime(v), v0)
        } else m
      }
      val adjpguar_post = adjpguar_weak.mapping_apply_expr(adjmappingUnprimed ++ adjmappingPrimed)
      // These equations, each primed snapshot equal to its unprimed one, become an antecedent fact
      // of premise 2.
      val adjeqs = mk_con_equation(adjmappingPrimed.map(_._2),adjmappingUnprimed.map(_._2))
      (adjeqs,adjpguar_post)
    } else { (GlobalSig.true_op,GlobalSig.true_op) }

    val adjnew_ppost = (FormulaFct.mk_t_f_con(adjppost,adjpinv)).replace(adjcritvars ++ adjpasgs, adjnewvars ++ casgs, true)
    // New goal postcondition: the renamed lemma postcondition with the invariant, conjoined with
    // the instantiated guarantee, implies the original postcondition.
    val adjnew_cpost = FormulaPattern.Imp(FormulaFct.mk_t_f_con(adjnew_ppost,adjpguar_suc),cpost)

    val adjnew_exceptions = adjpprogfma.exceptions.map(_.replace(adjcritvars ++ adjpasgs, adjnewvars ++ casgs, true))
    val exceptionsExecute = new ExceptionsContractExecute(adjnew_exceptions,cprogfma.exceptions)
    // Exception specifications of lemma and goal are combined; this object also answers
    // exception-condition queries for the delta premise.
    val adjimp_exceptions = exceptionsExecute.exceptionSpecsExecute

    val adjterminationOk = cprogfma.boxp || adjpprogfma.sdiap || (adjpprogfma.diap && adjpcall.determp) || (adjpprogfma.diap && cprogfma.diap) || adjpprogfma.rgdiap

    val noexceptions = (adjpprogfma.sdiap || (adjpprogfma.diap && adjpcall.determp)) && adjpprogfma.exceptions == ExceptionSpecification.default_dia
    // The dependency test uses the unrenamed-by-snapshot postcondition: each assigned parameter
    // must be fixed by an equation over the other lemma free variables.
    val adjfunctionalDependency = hasFunctionalDependency(adjppost, adjpasgs, detdifference_eq(adjlemma_fvars, adjpasgs))

    // When termination, functional dependency and exceptions all fit, the call can be removed and
    // its results universally quantified. Otherwise the case order picks Boxe, All, Diae or Sdiae
    // over the call.
    val adjppost_sufficient = adjterminationOk && adjfunctionalDependency && (noexceptions || (cprogfma.boxp && cprogfma.exceptions == ExceptionSpecification.default_box))
    val adjnew_cprogfma : Expr =
      if(adjppost_sufficient)             All(ccall.asgv, adjnew_cpost)
      else if(cprogfma.boxp || adjpprogfma.rgdiap || (ccall.determp && (adjpprogfma.diap || adjpprogfma.sdiap)) || (cprogfma.sdiap && adjpprogfma.sdiap)) Boxe(ccall, adjnew_cpost, adjimp_exceptions)
      else if(adjpprogfma.diap && cprogfma.diap)    All(ccall.asgv, adjnew_cpost)
      else if(cprogfma.diap)         Diae(ccall, adjnew_cpost, adjimp_exceptions)
      else                                  Sdiae(ccall, adjnew_cpost, adjimp_exceptions)

    val adjdelta = if(adjppost_sufficient) FormulaFct.mk_t_f_conjunction(capl.allparamsAsExprs.map(_.delta)) else GlobalSig.true_op

    /* ----------- Premise adjlemmahyps ----------- */
    val (adjpl_precond, adjtl_precond) = {
      // Antecedent formulas satisfying plfmap are instantiated into a first-order precondition
      // together with the invariant; the others form a temporal precondition.
      val (adjpl_lemma, adjtl_lemma) = adjlemma.ant.partition(_.plfmap)

      val adjpl_precond = FormulaFct.mk_conjunction(Inst.inst_exprlist(adjpinv::adjpl_lemma, adjtheta.subst, adjtheta.tysubst,false, false))
      // Only add top-level environment assumptions that talk about flexible variables occurring in lemma
      val adjflexvars = adjlemma.free.filter(_.flexiblep)
      // For each flexible lemma variable, the temporal part assumes the environment always keeps
      // it unchanged (x'' = x').
      val adjenvironment = adjflexvars.map(variable => Alw(FormulaPattern.Eq(Dprime(variable),Prime(variable))))
      val adjtl_precond = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(adjenvironment), FormulaFct.mk_t_f_conjunction(adjtl_lemma))
      (adjpl_precond, adjtl_precond)
    }

    val (adjpremise1, usedrules1, _) =
      // Premise: the goal with the call formula replaced by the lemma's preconditions.
      seq.replace_expr_at_path(origfma, FormulaFct.mk_t_f_con(adjpl_precond, adjtl_precond), path, acilist)

    val call_args_delta : Expr = FormulaFct.mk_t_f_conjunction(capl.allparamsAsExprs.map(_.delta))
    val adjlemma_args_deltaEps = adjpapl.allparamsAsExprs.map(_.deltaEpsilon)
    // keep only those delta facts whose exception conditions are false in the executed contract
    val adjlemma_args_established_deltaEps = adjlemma_args_deltaEps.filter{ case (_,epsilon) => epsilon.forall{ case (op, _) => exceptionsExecute.matchingExceptionConditionPhi(op).falsep }}

    val adjlemma_args_established_deltas = fsts(adjlemma_args_established_deltaEps)
    val subst_adjlemma_args_delta = FormulaFct.mk_t_f_conjunction(Inst.inst_exprlist(adjlemma_args_established_deltas,adjtheta.subst,adjtheta.tysubst,false,false))
    val args_delta_imp = FormulaFct.mk_t_f_imp(subst_adjlemma_args_delta, call_args_delta)
    val (delta_premise, usedrules_delta_premise, _) =
      // Delta premise: the established lemma deltas, instantiated, must imply the deltas of the
      // goal call's arguments, given as a disjunct beside the original formula.
      seq.replace_expr_at_path(origfma, FormulaFct.mk_t_f_dis(args_delta_imp,origfma) , path, acilist)

    val adjexprs = adjcritvars.map(_.inst_xov(adjtheta.subst,adjtheta.tysubst))

    val (Seq(adjnew_ant, adjnew_suc_fl1), usedrules2, adjinprog2) = seq.replace_expr_at_path(origfma, adjnew_cprogfma, path, acilist)

    // Now compute the premise and the remaining list of used rules. Refine the rule argument
    // to the real instantiation. Update the used rule list. Finished.
    val adjpremise2 = {
      // Main premise: the goal with the rewritten call formula, assuming the first-order
      // precondition, the call's argument deltas, the snapshot equations and the guarantee
      // equations.
      mkseq(FormulaFct.mk_conjunction(
        (FormulaFct.mk_t_f_con(adjpl_precond, call_args_delta)) ::
        mk_con_equation(adjnewvars,adjexprs) ::
        (adjpguar_ant) ::
        Nil) :: adjnew_ant,
        adjnew_suc_fl1)
    }

    //Proof obligations for Rely-Guarantee
    val (adjpremiseRelyRefl,adjpremiseGuarRefl,adjpremiseGuarTrans) = if (adjpprogfma.RGFmap) {
      // Rely must have no unprimed and the full guarantee no double-primed variables before the
      // reflexivity and transitivity obligations are built.
      assert(adjprely.unprimedvars.isEmpty,adjprely.unprimedvars)
      assert(adjpguar_full.dprimedvars.isEmpty,adjpguar_full.dprimedvars)

      val specVars = devinfo.get_unitinfo.unitinfocursig.toSig.varlist // TODO: which variables exactly
      val adjpremRelyRefl = predicateReflexivePO(adjprely,Nil,specVars)
      val adjpremGuarRefl = predicateReflexivePO(primeExpr(adjpguar_full),Nil,specVars)
      val adjpremGuarTrans = predicateTransitivePO(primeExpr(adjpguar_full),Nil,specVars)
      (adjpremRelyRefl,adjpremGuarRefl,adjpremGuarTrans)
    } else {
      // Without rely-guarantee the three obligations are the trivial sequent "⊢ true".
      val trueTree = Seq(List(), List(GlobalSig.true_op))
      (trueTree, trueTree, trueTree)
    }

    // The list order fixes each premise's position in the tree: lemma, precondition, delta, three
    // rely-guarantee obligations, main premise.
    val premises = List(nonadjlemma_withannotations, adjpremise1, delta_premise, adjpremiseRelyRefl, adjpremiseGuarRefl, adjpremiseGuarTrans, adjpremise2)
    val lem_tree = mkvtree(seq, premises, Text(name))
    // The recorded argument carries the annotated lemma and the instantiation actually used, not
    // the user's partial one.
    val real_arg = rewritearg.copy(rewriteseq = nonadjlemma_withannotations, rewriteinst = nonadjtheta)
    val used_rules = usedrules1 ++ usedrules2 ++ usedrules_delta_premise
    val (lem_tree1, used_linfos, glob_used) = lem_tree.mk_lemma_tree_plus(used_rules, "apply program lemma", lemmabase,
      sysinfo)
    val rest_arg : Rulerestarg = if (optspecinst.isEmpty)
      // A base lemma is recorded as an extra lemma goal. A specification lemma is recorded with
      // its substitution and specification instance.
      Ginfosrestarg(used_linfos :+ Goalinfo.lemma_goalinfo(lemmaname))
    else
      Ginfosspeclemrestarg(used_linfos, Pllemmagoaltypeinfo(nonadjlemma_withannotations, nonadjtheta.to_substlist, optspecinst.get._1, optspecinst.get._2, lemmaname))

    (Ruleresult("apply program lemma", lem_tree1, Refineredtype, real_arg, rest_arg, Simplifierresult(glob_used)), adjfunctionalDependency)
  // Any argument that is not a single-path Rewritearg raises Brancherror.
  case _ => throw new Brancherror
} }
}
