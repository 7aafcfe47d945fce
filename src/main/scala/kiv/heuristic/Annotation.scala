/*
 * Chooses and runs the annotation rule for the annotation heuristic. h_annotation looks for a
 * succedent or antecedent formula that AnnotationRule.annotationPred accepts and asks heu_switch
 * to apply the matching left or right rule. execute_rule takes a formula position and an optional
 * assertion. With no assertion it applies the plain annotation rule. With a structural or
 * well-founded assertion it first swaps the formula at that position for phi's formula, then
 * applies the matching induction rule to the resulting one-premise tree.
 */
package kiv.heuristic

import kiv.expr._
import kiv.heuristic.HeuristicSwitch.heu_switch
import kiv.instantiation._
import kiv.kivstate._
import kiv.lemmabase._
import kiv.prog.Assertion
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.prog._

object Annotation {

  val heuristic_name = "annotation"

  def h_annotation(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    {
      val sysinfo = devinfo.devinfosysinfo
      val proofname = sysinfo.proofname        
      val ant_fmalist = seq.ant
      val suc_fmalist = seq.suc
      // The succedent is searched first; the antecedent is tried only if no succedent formula
      // passes the predicate. The boolean first argument tells the predicate which side the
      // formula is on.
      val fpos = orl(Fmapos(Rightloc,posfail_if((phi: Expr) =>
        AnnotationRule.annotationPred(false, true, phi, devinfo)
      )(suc_fmalist)), Fmapos(Leftloc,posfail_if((phi: Expr) =>
        AnnotationRule.annotationPred(true, true, phi, devinfo)
      )(ant_fmalist)))
      val fmaloc = fpos.theloc
      // The rule name follows the side where the formula was found, so a left hit runs "annotation
      // left".
      val rulename = if(fmaloc == Leftloc) "annotation left" else "annotation right"        
      val rulearg = Fmaposarg(fpos)
      heu_switch(rulename, Some(rulearg), Some(Oktestres), heuristic_name, seq, goalinfo, devinfo)
    }

  def execute_rule(optAssertion: Option[Assertion], fpos: Fmapos, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    {
      // Without an assertion no induction is needed, so only the annotation rule runs, with no
      // test result given.
      if (optAssertion.isEmpty) {
        val fmaloc = fpos.theloc
        val rulename = if (fmaloc == Leftloc) "annotation left" else "annotation right"
        val rulearg = Fmaposarg(fpos)
        heu_switch(rulename, Some(rulearg), None, heuristic_name, seq, goalinfo, devinfo)
      }
      else
      {
        val assertion = optAssertion.get
        val sysinfo = devinfo.devinfosysinfo
        val data = sysinfo.sysdatas
        val spbases = data.speclemmabases
        val base = devinfo.devinfobase
        val unit = devinfo.devinfounit
        val systemproclist = unit.specdecls map (_.declprocdecl)
        val lprds = SpeclemmabaseList.toSpeclemmabaseList(spbases).lprds_of_specbases
        // The order predicates come from both the specification lemma bases and the current base;
        // only the well-founded case uses them.
        val less_preds = lprds ::: base.get_lprds_from_base

        assertion match {
          case StructAssertion(_, structbound) =>
            {
              val rulename = "structural induction"
              val inductionArg = Termarg(structbound)
              // The premise is the goal with the annotated formula at fpos replaced by phi.fma,
              // and induction is applied to this tree rather than to seq.
              val subtree = seq.repl(fpos, phi.fma)
              val tree = mkvtree(seq, subtree::Nil, Text(""))
              heu_switch(rulename, Some(inductionArg), None, heuristic_name, tree, goalinfo, devinfo)
            }
          case WfAssertion(_, wfbound) =>
            {
              val rulename = "induction"
              // Induction runs over the assertion's bound term, with the order predicate chosen
              // for that term from less_preds.
              val inductionArg = Indhyparg(Standardinductiontype, GlobalSig.true_op, GlobalSig.false_op, wfbound,Substlist(Nil, Nil), Variables.get_less_pred(wfbound, less_preds))
              val tree = mkvtree(seq, seq.repl(fpos, phi.fma)::Nil, Text(""))
              heu_switch(rulename, Some(inductionArg), None, heuristic_name, tree, goalinfo, devinfo)
            }
          // Only structural and well-founded assertions are handled; any other kind raises a
          // Typeerror.
          case _ => throw Typeerror(List("Unexpected assertion in execute_rule."))
        }
      }
    }
}
