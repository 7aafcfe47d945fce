package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog.{Annotated, Assertion}
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The rules for a leading annotation (a program point with assertions) of a box or diamond
 * formula. The assertions in scope of the current proof are used:
 *  - a cut assertion: its formula must hold here (premise Gamma |- cutfma, Delta) and is then
 *    assumed;
 *  - an assume assertion: its formula is assumed;
 * and the annotation is removed from the program. Other assertions (invariants, bounds,
 * contracts) are used by the rules of the annotated statement; here they are just dropped.
 */
object AnnotationRule {

  /**
   * The assertions that apply in the proof proofname of unit unitname: universal ones, those
   * scoped to the proof, and (with specscopep) those scoped to the unit; also the old-state
   * variables used by them.
   */
  def getAssertionsInScope(proofname : String, unitname : String, assertions : List[Assertion],
                           specscopep : Boolean = true) : (List[Assertion], List[Xov]) = {
    val inscope = assertions.filter { a =>
      val sc = a.scope
      sc.universalscopep ||
      sc.proofscopep && sc.scopeContainsSomeProofname(List(proofname)) ||
      specscopep && sc.specscopep && sc.asInstanceOf[kiv.prog.SpecScope].specNames.contains(unitname)
    }
    val oldvars = inscope.foldLeft(List[Xov]())((vs, a) => a.oldvrs(vs))
    (inscope, oldvars)
  }

  private[rule] def leading_annotation(phi : Expr) : Option[Annotated] =
    if (!phi.WPFmap) None
    else orl(phi.leading_seq_stm_phi match {
      case a : Annotated => Some(a)
      case _ => None
    }, None)

  private[rule] def assertions_in_scope(a : Annotated, devinfo : Devinfo) : List[Assertion] = {
    val sysinfo = devinfo.devinfosysinfo
    getAssertionsInScope(sysinfo.proofname, sysinfo.sysunitname.name, a.assertionlist)._1
  }

  /**
   * The formula starts with an annotation. For the heuristic (heuristicp) only annotations whose
   * assertions in scope this rule handles completely are taken (cut and assume assertions, or
   * none at all).
   */
  def annotationPred(leftp : Boolean, heuristicp : Boolean, phi : Expr, devinfo : Devinfo) : Boolean =
    leading_annotation(phi) match {
      case None => false
      case Some(a) =>
        !heuristicp || assertions_in_scope(a, devinfo).forall(x => x.anycutassertp || x.anyassumeassertp)
    }

  private[rule] def annotation_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                               devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    val a = leading_annotation(phi).getOrElse(fail)
    val asserts = assertions_in_scope(a, devinfo)
    val cuts = asserts.filter(x => x.anycutassertp && !x.anyassumeassertp).map(_.cutfma)
    val assumes = asserts.filter(x => x.anycutassertp && x.anyassumeassertp).map(_.cutfma)
    val newphi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(a.optProg)
    val main0 = seq.repl(fpos, newphi)
    val main = mkseq(cuts ::: assumes ::: main0.ant, main0.suc)
    val cutgoals = cuts.map(c => mkseq(seq.ant, c :: seq.suc))
    Ruleresult(name, mkvtree(seq, cutgoals :+ main, Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def annotation_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_left((phi : Expr, d : Devinfo) => annotationPred(true, false, phi, d))(seq, goalinfo, devinfo)
  def annotation_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right((phi : Expr, d : Devinfo) => annotationPred(false, false, phi, d))(seq, goalinfo, devinfo)
  def annotation_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left((phi : Expr, d : Devinfo) => annotationPred(true, false, phi, d))(seq, goalinfo, devinfo, arg)
  def annotation_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right((phi : Expr, d : Devinfo) => annotationPred(false, false, phi, d))(seq, goalinfo, devinfo, arg)
  def annotation_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    annotation_rule_arg(Leftloc, "annotation left")(seq, goalinfo, testres, devinfo, arg)
  def annotation_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    annotation_rule_arg(Rightloc, "annotation right")(seq, goalinfo, testres, devinfo, arg)
  def annotation_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("annotation left", (phi : Expr, d : Devinfo) => annotationPred(true, false, phi, d),
                                annotation_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def annotation_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("annotation right", (phi : Expr, d : Devinfo) => annotationPred(false, false, phi, d),
                                 annotation_r_rule_arg)(seq, goalinfo, testres, devinfo)

  val all_annotation_rules : List[Anyrule] = List(
    new RuleWrapper("annotation left", Set(Maingoaltype), annotation_l_test, annotation_l_rule,
                    annotation_l_test_arg, annotation_l_rule_arg, UpdateFunctions.update_any_generic),
    new RuleWrapper("annotation right", Set(Maingoaltype), annotation_r_test, annotation_r_rule,
                    annotation_r_test_arg, annotation_r_rule_arg, UpdateFunctions.update_any_generic))
}
