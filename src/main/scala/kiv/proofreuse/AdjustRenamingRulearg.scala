/*
 * Renames the variables inside proof-rule arguments and collects the variables those arguments
 * mention. adjust_renaming_rulearg matches on the concrete Rulearg and rebuilds the same
 * constructor with its terms, formulas, programs, sequents and variables mapped from oldxovs to
 * newxovs. Cases holding only positions, names, numbers or flags return the argument itself. The
 * optional elimp pair is consulted only for ApplyLemmaarg, where an elimination instantiation is
 * rebuilt, and nested arguments recurse without it. vars walks largely the same cases and gathers
 * the variables of the same parts, so the two methods need no shared state or call order.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.expr.Vars.vars_exprlist
import kiv.instantiation.{Instlist, Substlist}
import kiv.prog._
import kiv.proof.Seq
import kiv.rule._
import kiv.signature.DefNewSig
import kiv.util.Primitive._

trait AdjustRenamingRulearg {
  self : Rulearg =>

  def adjust_renaming_rulearg(oldxovs : List[Xov], newxovs : List[Xov], elimp: Option[(List[Xov], List[Xov])]): Rulearg = {
    self match{
      // The inner argument is renamed with elimp dropped, so elimination data affects only a
      // top-level ApplyLemmaarg.
      case Annotationrulearg(rname, rulearg, pathfma) =>
        Annotationrulearg(rname, rulearg.adjust_renaming_rulearg(oldxovs, newxovs, None), pathfma)
      // In an Instlist only the instantiating terms are renamed. The keys are variables of the
      // lemma rather than of the proof, so they stay, and the type substitution is kept as well.
      case Rewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq, Instlist(subst, tysubst), rewriterotatep, rewritepathsplus) =>
        Rewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq, Instlist(subst.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst), rewriterotatep, rewritepathsplus)
      case IlvRglemmaarg(optspecinst_l, lemmaname_l, lemmaseq_l, Instlist(subst_l, tysubst_l), optspecinst_r, lemmaname_r, lemmaseq_r, Instlist(subst_r, tysubst_r), thefmapos) =>
        IlvRglemmaarg(optspecinst_l, lemmaname_l, lemmaseq_l, Instlist(subst_l.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst_l),
                      optspecinst_r, lemmaname_r, lemmaseq_r, Instlist(subst_r.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst_r),thefmapos)
      case ACIRewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq, Instlist(subst, tysubst), rewriteinstlhs, rewriterestlhs, rewritesimps, rewriterotatep, rewritepathsplus) =>
        ACIRewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq,Instlist(subst.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst),
          rewriteinstlhs.repl_adjust(oldxovs, newxovs, true),rewriterestlhs.map(_.repl_adjust(oldxovs, newxovs, true)),rewritesimps, rewriterotatep, rewritepathsplus)
      case ApplyLemmaarg(applylemmaoptspecinst, applylemmaname, lemseq, Instlist(subst, tysubst), applylemmaaddprecondsp) =>
        val newinst =
          elimp match {
            // Without elimp, or when the lemma no longer qualifies as an elimination rule, the
            // instantiation is renamed like any other.
            case None =>
              Instlist(subst.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst) //normal instlist
            case Some((newseqvars, newseqallvars)) => //elim inst
              if (!lemseq.good_as_elim_rule)
                Instlist(subst.transform((_, t) => t.repl_adjust(oldxovs, newxovs, true)), tysubst) // not a proper elim inst any more
              else {
                // The lemma's variables split into dom, whose instantiating terms are carried
                // over, and rest, which receive fresh variables. Together they are the keys the
                // rebuilt instantiation must have.
                val (dom, rest) = ElimRule.elimdom_rest(lemseq)
                val okvs = dom ::: rest
                val vs = subst.keySet.toList
                // A key mismatch only prints a warning; the instantiation is then rebuilt over dom
                // plus rest regardless of the old keys.
                if (!set_equal_eq(okvs, vs))
                  System.err.println("Warning: Old elim rule had incorrect domain. Adjusting")
                // Domain variables missing from the old instantiation land in rest0 and so receive
                // fresh variables too.
                val dom0 = detintersection_eq(vs, dom)
                val rest0 = detdifference_eq(okvs, dom0)
                val oldrestmap = detdifference_eq(vs, dom0).map(v => subst(v))
                // Old keys outside the domain are expected to map to plain variables, and a
                // warning is printed otherwise. Their old values are discarded either way.
                if (oldrestmap exists (!_.xovp))
                  System.err.println("Warning: Old elim rule was used illegally.")
                val ters = dom0.map(v => subst(v).repl_adjust(oldxovs, newxovs, true)) // those to enter directly
                // Fresh variables are made for rest0 after applying the type substitution, using
                // the two lists carried in elimp.
                val newvs = DefNewSig.new_xov_list(rest0.map(_.typesubst_xov(tysubst)), newseqvars, newseqallvars, true) //...and rest0 to be renamed with that
                // Each key takes its renamed old term if it is in dom0, else the fresh variable at
                // its index in rest0. Example: okvs [a,b,c], dom0 [a] and rest0 [b,c] give okts
                // [ters(0), newvs(0), newvs(1)].
                val okts = okvs.map(v => {val ix = indexOf_eq(dom0, v); if (ix == -1) newvs(indexOf_eq(rest0, v)) else ters(ix)})
                Instlist(okvs.zip(okts).toMap, tysubst)
              }
          }
        ApplyLemmaarg(applylemmaoptspecinst, applylemmaname, lemseq, newinst, applylemmaaddprecondsp)
      // Positions carry no variables, so the argument is returned as it is.
      case Fmaposarg(fmapos) => this;
      case Fmaposargarg(fmapos,arg) => this;
      case Fmafmaposarg(fma, fmapos) => this
      // The invariant, the optional bound and each exception specification's formula are renamed;
      // the position and operation names stay.
      case Whileinvariantarg(thefma, thefmapos, whileboundopt, whileexceptionspecs) =>
        Whileinvariantarg(thefma.repl_adjust(oldxovs, newxovs, true), thefmapos, whileboundopt.map(_.repl_adjust(oldxovs, newxovs, true)),
          whileexceptionspecs.map((x:ExceptionSpecification)=>x match{
            case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,fma.repl_adjust(oldxovs, newxovs, true))
            case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.repl_adjust(oldxovs, newxovs, true))}))
      case Whileinvariantextarg(thefma, thefmapos, whileboundopt, whileexceptionspecs, theassumefma) =>
        Whileinvariantextarg(thefma.repl_adjust(oldxovs, newxovs, true), thefmapos, whileboundopt.map(_.repl_adjust(oldxovs, newxovs, true)),
          whileexceptionspecs.map((x:ExceptionSpecification)=>x match{
            case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,fma.repl_adjust(oldxovs, newxovs, true))
            case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.repl_adjust(oldxovs, newxovs, true))}),
        theassumefma.repl_adjust(oldxovs, newxovs, true))
      case Termarg(theterm) => Termarg(theterm.repl_adjust(oldxovs, newxovs, true))
      case TermGenarg(theterm,thegen) => TermGenarg(theterm.repl_adjust(oldxovs, newxovs, true),thegen)
      // Bare variables go through repl_xov, while terms, formulas, programs and sequents go
      // through repl_adjust.
      case Vararg(thevar) => Vararg(thevar.repl_xov(oldxovs, newxovs))
      case Vartermarg(thevar, theterm) => Vartermarg(thevar.repl_xov(oldxovs, newxovs),theterm.repl_adjust(oldxovs, newxovs, true))
      case Varlistarg(thevarlist) => Varlistarg(thevarlist.map((v:Xov)=>v.repl_xov(oldxovs, newxovs)))
      // Each element is renamed with elimp dropped, as for annotations.
      case Rulearglist(therulearglist) => Rulearglist(therulearglist.map(_.adjust_renaming_rulearg(oldxovs, newxovs, None)))
      case Termlistarg(thetermlist) => Termlistarg(thetermlist.map(_.repl_adjust(oldxovs, newxovs, true)))
      case Fmalistarg(thefmalist) => Fmalistarg(thefmalist.map(_.repl_adjust(oldxovs, newxovs, true)))
      case Fmaposlistarg(thefmaposlist) => this
      // Only the terms of the substitution list are renamed; its variable list is kept unchanged.
      // The same holds for the induction, proof-lemma, sequent and Vdinduction cases below.
      case Substlistarg(substlist) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist; Substlistarg(Substlist(suvarlist, sutermlist.map(_.repl_adjust(oldxovs, newxovs, true))))
      case Progarg(theprog) => Progarg(theprog.asInstanceOf[Prog].repl_adjust(oldxovs, newxovs, true))
      // The induction variable is renamed with repl_adjust like a term, while indtype and indpred
      // are kept.
      case Indhyparg(indtype,precond,postcond,indvar,indsubst,indpred) if indsubst != null =>
        Indhyparg(indtype,precond.repl_adjust(oldxovs, newxovs, true),postcond.repl_adjust(oldxovs, newxovs, true),indvar.repl_adjust(oldxovs, newxovs, true),
          Substlist(indsubst.suvarlist,indsubst.sutermlist.map(_.repl_adjust(oldxovs, newxovs, true))),indpred)
      case Prooflemmaarg(thetreepath, substlist) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist; Prooflemmaarg(thetreepath,Substlist(suvarlist, sutermlist.map(_.repl_adjust(oldxovs, newxovs, true))))
      case Fmaarg(thefma) => Fmaarg(thefma.repl_adjust(oldxovs, newxovs, true))
      case SeqSubstarg(theseq, substlist) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist; SeqSubstarg(theseq.repl_adjust(oldxovs, newxovs, true),Substlist(suvarlist, sutermlist.map(_.repl_adjust(oldxovs, newxovs, true))))
      // Each quantifier form renames its instantiating terms or program; the position and the
      // flags of Extquanttermlist are kept.
      case Exrarg(exrpos,exrquant) => {
        val rexrquant =
          exrquant match{
            case Extquanttermlist(thequanttermlist, abortp, discardp, computedp) =>
              Extquanttermlist(thequanttermlist.map(_.repl_adjust(oldxovs, newxovs, true)),abortp, discardp, computedp)
            case Quanttermlist(thequanttermlist) =>
              Quanttermlist(thequanttermlist.map(_.repl_adjust(oldxovs, newxovs, true)))
            case Quantprog(thequantprog) =>
              Quantprog(thequantprog.asInstanceOf[Prog].repl_adjust(oldxovs, newxovs, true))};
        Exrarg(exrpos,rexrquant)
      }
      case Casedarg(casedpos,casedints) => this
      case Namearg(thename) => this
      // The main variable and every variable–sequent pair are renamed, while the gen value is
      // kept.
      case Varwithvarseqsarg(varwithvarseqsvar, varwithvarseqsvarseqs) =>
        val rvseqs =
          varwithvarseqsvarseqs.map { case (vr, seq) =>
            (vr.repl_xov(oldxovs, newxovs),
             seq.repl_adjust(oldxovs, newxovs, true)) }
        Varwithvarseqsarg(varwithvarseqsvar.repl_xov(oldxovs, newxovs),rvseqs)
      case VarGenwithvarseqsarg(varwithvarseqsvar, thegen, varwithvarseqsvarseqs) =>
        val rvseqs =
          varwithvarseqsvarseqs.map { case (vr, seq) =>
            (vr.repl_xov(oldxovs, newxovs),
             seq.repl_adjust(oldxovs, newxovs, true)) }
        VarGenwithvarseqsarg(varwithvarseqsvar.repl_xov(oldxovs, newxovs), thegen, rvseqs)
      case Intsarg(theints) =>
        this
      case Vdinductionarg(substlist, theints) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist;
        Vdinductionarg(Substlist(suvarlist, sutermlist.map(_.repl_adjust(oldxovs, newxovs, true))),theints)
      case Emptyarg => this
      case Intboolarg(theint,theboolp) => this
      case Inserteqarg(fmapos, rotatep, dropp, paths) => this
      case RgParCompLemmaArg(fmapos, left, right) => this
    }
  }

  /**
   * Collects the variables of the parts that adjust_renaming_rulearg renames, with a matching case
   * structure. Arguments made only of positions, names, numbers or flags yield the empty list.
   */
  def vars : List[Xov] = {
    // A lemma abstraction contributes the lemma's variables passed through subst.vrs; an explicit
    // abstraction contributes the variables of its six formulas.
    def vars_prog_abs(prog_abs: RgProgramAbstraction) = {
      prog_abs match {
        case RgProgramAbstractionLemma(lemma, name, specinst, subst) => subst.vrs(lemma.vars)
        case RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post) => vars_exprlist(List(pre,rely,guar,inv,run,post))
      }
    }

    self match{
      case Annotationrulearg(rname, rulearg, pathfma) => rulearg.vars
      // Only the instantiation's values count, matching the renaming above, which also leaves the
      // keys alone.
      case Rewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, rewriterotatep, rewritepathsplus) if rewriteinst != null =>
        vars_exprlist(rewriteinst.subst.values.toList)
      case IlvRglemmaarg(optspecinst_l, lemmaname_l, lemmaseq_l, inst_l, optspecinst_r, lemmaname_r, lemmaseq_r, inst_r, thefmapos) if inst_l != null && inst_r != null =>
          // Both sides' instantiating terms are merged and duplicates removed before their
          // variables are collected.
          vars_exprlist((inst_l.subst.values.toList ::: inst_r.subst.values.toList).distinct)
      case ACIRewritearg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, rewriteinstlhs, rewriterestlhs, rewritesimps, rewriterotatep, rewritepathsplus) if rewriteinst != null =>
          vars_exprlist(rewriteinst.subst.values.toList)
      case ApplyLemmaarg(applylemmaoptspecinst, applylemmaname, lemseq, applylemmainst, applylemmaaddprecondsp) if applylemmainst != null =>
          vars_exprlist(applylemmainst.subst.values.toList)
      case Fmaposarg(fmapos) => List();
      case Fmaposargarg(fmapos,arg) => List();
      case Fmafmaposarg(fma, fmapos) => List()
      case Whileinvariantarg(thefma, thefmapos, whileboundopt, whileexceptionspecs) =>
        // detunion_eq merges the variables of the invariant, the bound and the exception formulas;
        // a missing bound adds nothing.
        detunion_eq(detunion_eq(thefma.vars, if (whileboundopt.isEmpty) Nil else whileboundopt.get.vars),detunionmap_eq((x:ExceptionSpecification)=>x.fma.vars,whileexceptionspecs));
      case Whileinvariantextarg(thefma, thefmapos, whileboundopt, whileexceptionspecs, theassumefma) =>
        detunion_eq(detunion_eq(thefma.vars, if (whileboundopt.isEmpty) Nil else whileboundopt.get.vars),
                 detunion_eq(detunionmap_eq((x:ExceptionSpecification)=>x.fma.vars,whileexceptionspecs), theassumefma.vars));
      case Termarg(theterm) => theterm.vars
      case TermGenarg(theterm, thegen)=> theterm.vars
      case Vararg(thevar) => List(thevar);
      case Vartermarg(thevar, theterm) => thevar :: theterm.vars;
      case Varlistarg(thevarlist) => thevarlist;
      case Rulearglist(therulearglist) => detunionmap_eq((x:Rulearg)=> x.vars,therulearglist)
      case Termlistarg(thetermlist) => vars_exprlist(thetermlist)
      case Fmalistarg(thefmalist) =>  vars_exprlist(thefmalist)
      case Fmaposlistarg(thefmaposlist) => List()
      case Substlistarg(substlist) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist; vars_exprlist(sutermlist)
      case Progarg(theprog) => theprog.vars
      case Indhyparg(indtype,precond,postcond,indvar,indsubst,indpred) if indsubst != null =>
        vars_exprlist(precond :: postcond :: indvar :: indsubst.sutermlist)
      case Prooflemmaarg(thetreepath, substlist) if substlist != null =>
        vars_exprlist(substlist.sutermlist)
      case Fmaarg(thefma) => thefma.vars
      case SeqSubstarg(theseq, substlist) if substlist != null =>
        detunion_eq(theseq.vars,vars_exprlist(substlist.sutermlist));
      case Exrarg(exrpos, Extquanttermlist(thequanttermlist, abortp, discardp, computedp)) =>
        vars_exprlist(thequanttermlist)
      case Exrarg(exrpos, Quanttermlist(thequanttermlist)) =>
        vars_exprlist(thequanttermlist)
      case Exrarg(exrpos, Quantprog(thequantprog)) =>
        thequantprog.vars
      case Casedarg(casedpos,casedints) => List()
      case Namearg(thename) => List()
      case Varwithvarseqsarg(varwithvarseqsvar, varwithvarseqsvarseqs) =>
        // The main variable, each pair's variable and the variables of each pair's sequent are
        // combined with adjoin_eq and detunionmap_eq.
        adjoin_eq(varwithvarseqsvar,  detunionmap_eq((vseq : (Xov, Seq)) => adjoin_eq(vseq._1, vseq._2.vars),varwithvarseqsvarseqs))
      case VarGenwithvarseqsarg(varwithvarseqsvar, thegen, varwithvarseqsvarseqs) =>
        adjoin_eq(varwithvarseqsvar,  detunionmap_eq((vseq : (Xov, Seq)) => adjoin_eq(vseq._1, vseq._2.vars),varwithvarseqsvarseqs))
      case Intsarg(theints) => List()
      case Vdinductionarg(substlist, theints) if substlist != null =>
        val Substlist(suvarlist, sutermlist) = substlist; vars_exprlist(sutermlist)
      case Emptyarg => List()
      case Intboolarg(theint,theboolp) => List()
      case Inserteqarg(fmapos, rotatep, dropp, paths) => List()
      // Here the variables of both program abstractions are collected, although the renaming above
      // returns this argument unchanged.
      case RgParCompLemmaArg(fmapos, left, right) => {
        detunion_eq(vars_prog_abs(left),vars_prog_abs(right))
      }
    }
  }

}
