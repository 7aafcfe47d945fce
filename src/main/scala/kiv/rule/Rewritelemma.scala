package kiv.rule

import kiv.expr._
import kiv.instantiation.{FindSubstsBasic, Instlist, Substlist}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rewrite.Simpllist
import kiv.signature.GlobalSig
import kiv.simplifier.RewriteLemmaEntry
import kiv.util.Basicfuns.{fail, orl, print_error_fail}

/**
 * Rewriting with a lemma Gamma' |- l = r (or phi <-> psi, or a literal phi, read as phi = true):
 * an instance l theta at the given paths of the goal (everywhere if no path is given) is replaced by
 * r theta (by l theta when the lemma is used from right to left). The premises are
 *  1. the lemma itself (closed by the lemma, a lemma goal; theta is kept in the rule's argument),
 *  2. the rewritten goal, and
 *  3. Gamma |- phi, Delta for every precondition phi of the instance not already in Gamma.
 */
object Rewritelemma {

  /**
   * The two sides of the lemma's conclusion, from left to right.
   */
  def rewrite_sides(lemma : Seq) : (Expr, Expr) = {
    if (lemma.suc.length != 1) fail
    val concl = lemma.suc.head
    if (concl.eqp) (concl.term1, concl.term2)
    else if (concl.equivp) (concl.fma1, concl.fma2)
    else if (concl.negp) (concl.fma, GlobalSig.false_op)
    else (concl, GlobalSig.true_op)
  }

  private def oriented_sides(lemma : Seq, rotatep : Boolean) : (Expr, Expr) = {
    val (l, r) = rewrite_sides(lemma)
    if (rotatep) (r, l) else (l, r)
  }

  private def lemma_of(devinfo : Devinfo, optspecinst : Option[(String, String)], name : String, seq : Seq) : Seq =
    if (optspecinst.isEmpty && seq == null) devinfo.devinfobase.theseqlemmas.get_lemma(name).thelemma
    else if (optspecinst.isEmpty) orl(devinfo.devinfobase.theseqlemmas.get_lemma(name).thelemma, seq)
    else seq

  /**
   * The instance of the lemma variables that makes the (oriented) left side equal to expr.
   */
  def match_lhs(lemma : Seq, rotatep : Boolean, expr : Expr) : Substlist = {
    val (l, _) = oriented_sides(lemma, rotatep)
    FindSubstsBasic.match_term(lemma.free, l, expr, Simpllist.null_acilist)
  }

  /* ------------------------- tests ------------------------- */

  /** The lemmas apply lemma offers that can rewrite. */
  private def rewrite_choices(devinfo : Devinfo) =
    Lemma.lemma_choices(devinfo).filter(c => orl({ rewrite_sides(c._1.thelemma); true }, false))

  def apply_rewrite_lemma_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (rewrite_choices(devinfo).nonEmpty) Oktestres
    else Notestres

  def apply_rewrite_lemma_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if (!arg.anyrewriteargp) fail
      if (arg.rewriteoptspecinst.isEmpty && arg.rewritelemmaname == devinfo.devinfosysinfo.proofname) fail
      val lemma = lemma_of(devinfo, arg.rewriteoptspecinst, arg.rewritelemmaname, arg.rewriteseq)
      rewrite_sides(lemma)
      Oktestres
    }, Notestres)

  /**
   * A given rewrite lemma may be any lemma argument, also one of the current unit's proof.
   */
  def apply_given_rewrite_lemma_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if (!arg.anyrewriteargp) fail
      rewrite_sides(arg.rewriteseq)
      Oktestres
    }, Notestres)

  /* ------------------------- applying ------------------------- */

  private def apply_rewrite(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo,
                            arg : Rulearg, lemma : Seq, rulename : String) : Ruleresult = {
    val rotatep = arg.rewriterotatep
    val (paths, _) = arg.rewritepathsplus
    val theta0 = arg.rewriteinst
    val theta =
      if (paths.nonEmpty && theta0.subst.isEmpty && lemma.free.nonEmpty) {
        // the instance is read off the expression at the first path
        val (xprs, _) = seq.find_expr_to_path(paths.head)
        val sl = match_lhs(lemma, rotatep, xprs.last._1)
        Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, theta0.tysubst)
      } else theta0
    val inst = Lemma.inst_seq(lemma, theta)
    val (l, r) = oriented_sides(inst, rotatep)
    val rewritten =
      if (paths.isEmpty) seq.mapFmas(_.subst_term(l, r))
      else paths.foldLeft(seq)((s, path) => s.replace_expr_at_path(l, r, path, Simpllist.null_acilist)._1)
    if (rewritten == seq) print_error_fail(lformat("~A: the lemma ~A does not rewrite the goal.", rulename, arg.rewritelemmaname))
    val preconds = inst.ant.filterNot(seq.ant.contains).map(phi => mkseq(seq.ant, phi :: seq.suc))
    val tree = mkvtree(seq, lemma :: rewritten :: preconds, Text(rulename))
    val realarg = arg.setRewriteinst(theta)
    val restarg = arg.rewriteoptspecinst match {
      case None => Ginfosrestarg(List(Goalinfo.lemma_goalinfo(arg.rewritelemmaname)))
      case Some((specname, instname)) =>
        Ginfosspeclemrestarg(Nil, Pllemmagoaltypeinfo(lemma, theta.to_substlist(), specname, instname, arg.rewritelemmaname))
    }
    Ruleresult(rulename, tree, Refineredtype, realarg, restarg, testres)
  }

  def apply_rewrite_lemma_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val lemma = lemma_of(devinfo, arg.rewriteoptspecinst, arg.rewritelemmaname, arg.rewriteseq)
    apply_rewrite(seq, goalinfo, testres, devinfo, arg, lemma, "apply rewrite lemma")
  }

  def apply_given_rewrite_lemma_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    apply_rewrite(seq, goalinfo, testres, devinfo, arg, arg.rewriteseq, "apply given rewrite lemma")

  /**
   * Interactively: the lemma is selected, its instance asked for (with the instances that match
   * expressions of the goal as suggestions), and every instance of its left side is rewritten.
   */
  def apply_rewrite_lemma_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val choices = rewrite_choices(devinfo)
    if (choices.isEmpty) fail
    val (no, _) = kiv.gui.OutputFunctions.print_buttonlist("apply rewrite lemma", "Rewrite with which lemma?", choices.map(_._3))
    val (linfo, optspecinst, _) = choices(no - 1)
    val lemma = linfo.thelemma
    val vars = lemma.free
    val suggestions = seq.terms_of_seq(false, false) ::: seq.atexprs_of_seq(false)
    val insts = suggestions.flatMap(x => orl(List(match_lhs(lemma, false, x)), Nil)).distinct.
      map(sl => Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map()))
    val theta =
      if (vars.isEmpty) Instlist(Map(), Map())
      else complete_insts_and_get_match_lemma_input(vars, insts, linfo.lemmaname, lemma, false, seq.free, seq, vars, goalinfo, devinfo,
                                                    "Apply rewrite lemma")
    apply_rewrite_lemma_rule_arg(seq, goalinfo, testres, devinfo,
                                 Rewritearg(optspecinst, linfo.lemmaname, lemma, theta, false, (Nil, true)))
  }

  /**
   * Completes the instance of the lemma variables restvars: the user chooses among the computed
   * instances insts or enters the terms; variables that are already instantiated by all of insts
   * are not asked for again.
   */
  def complete_insts_and_get_match_lemma_input(lemmavars : List[Xov], insts : List[Instlist], lemmaname : String, lemma : Seq,
                                               rotatep : Boolean, fvars : List[Xov], seq : Seq, restvars : List[Xov],
                                               goalinfo : Goalinfo, devinfo : Devinfo, rulename : String) : Instlist = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    if (restvars.isEmpty && insts.length == 1) insts.head
    else {
      val partial = insts.filter(il => restvars.exists(v => !il.subst.contains(v)))
      val computed = insts.filterNot(partial.contains)
      RuleIO.get_instmatch_rewrite_lemma_input(lemmavars, computed, partial, lemmaname, lemma, rotatep, fvars, csig, rulename)
    }
  }

  /* ------------------------- context menu ------------------------- */

  /**
   * A lemma rewriting a formula to true only helps in the succedent, one rewriting it to false
   * only in the antecedent (antp); other lemmas always.
   */
  private def useful_literal_p(lemma : Seq, rotatep : Boolean, antp : Boolean) : Boolean =
    orl({
      val (_, r) = oriented_sides(lemma, rotatep)
      if (r == GlobalSig.true_op) !antp
      else if (r == GlobalSig.false_op) antp
      else true
    }, false)

  /**
   * The rewrite lemmas (from the hash table entries lems) that apply to one of the selected
   * expressions xprs (with their paths), as (lemma name, specification, instance, argument).
   * Lemmas in bad_lems, right-to-left lemmas (unless revp), low priority lemmas (unless lowprop)
   * associativity / commutativity / identity lemmas (unless boringp) and literal lemmas that do not
   * help on the side of the selected formula (antp) are left out. With
   * shiftp every matching path is rewritten, else the innermost selected one.
   */
  def test_context_lemmas(lems : List[RewriteLemmaEntry], xprs : List[(Expr, List[Int])], antp : Boolean, bad_lems : List[String],
                          revp : Boolean, lowprop : Boolean, boringp : Boolean, shiftp : Boolean,
                          sysinfo : Systeminfo) : List[(String, String, String, Rulearg)] = {
    val candidates = lems.filter { e =>
      !(e.specname == "" && bad_lems.contains(e.lemmaname)) &&
      (revp || !e.righttoleftp) && (lowprop || !e.lowpriop) &&
      (boringp || !(e.acirulep || e.assocrulep || e.commrulep || e.idrulep)) &&
      useful_literal_p(e.seq, e.righttoleftp, antp)
    }
    val targets = if (shiftp) xprs else xprs.lastOption.toList
    candidates.flatMap { e =>
      val matches = targets.flatMap { case (x, path) => orl(List((match_lhs(e.seq, e.righttoleftp, x), path)), Nil) }
      if (matches.isEmpty) Nil
      else {
        val (sl, _) = matches.head
        val theta = Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map())
        val optspecinst = if (e.specname == "") None else Some((e.specname, e.instname))
        List((e.lemmaname, e.specname, e.instname,
              Rewritearg(optspecinst, e.lemmaname, e.seq, theta, e.righttoleftp, (matches.map(_._2), shiftp)) : Rulearg))
      }
    }
  }
}
