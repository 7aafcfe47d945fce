package kiv.rule

import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Dis, Equiv, Imp, Ite, Neg}
import kiv.lemmabase.LemmainfoList._
import kiv.gui.{Edit, IOFunctions}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.ListFct

/**
 * Propositional structure rules offered to the user:
 *  - weakening: drops the formulas at the given positions;
 *  - cut formula: splits the goal on a formula phi (phi added to the antecedent, resp. to the
 *    succedent);
 *  - case distinction: splits a conjunction in the succedent, a disjunction or implication in the
 *    antecedent, or an equivalence into its cases;
 *  - prop simplification: applies all non-branching propositional rules at once;
 *  - apply axiom / apply spec-axiom: close a goal that contains an instance of an axiom of the
 *    specification (resp. of a used specification), the instance recorded as a lemma goal.
 */
object Proprules {

  /* ------------------------- weakening ------------------------- */

  def weakening_formulas_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.nonEmpty || seq.suc.nonEmpty) Oktestres else Notestres

  private def legal_fmapos(seq : Seq, fpos : Fmapos) : Boolean =
    0 < fpos.thepos && fpos.thepos <= (if (fpos.theloc.leftlocp) seq.ant.length else seq.suc.length)

  def weakening_formulas_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.fmaposlistargp && arg.thefmaposlist.nonEmpty && arg.thefmaposlist.forall(legal_fmapos(seq, _))) Oktestres
    else if (arg.fmaposargp && legal_fmapos(seq, arg.thefmapos)) Oktestres
    else Notestres

  /**
   * From the context menu a single formula is weakened.
   */
  def weakening_formulas_context_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    weakening_formulas_test_arg(seq, goalinfo, devinfo, arg)

  def weakening_formulas_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val posses = if (arg.fmaposlistargp) arg.thefmaposlist else List(arg.thefmapos)
    val (antnos, sucnos) = posses.partition(_.theloc.leftlocp)
    val antdrop = antnos.map(_.thepos).toSet
    val sucdrop = sucnos.map(_.thepos).toSet
    val newant = seq.ant.zipWithIndex.filterNot { case (_, i) => antdrop.contains(i + 1) }.map(_._1)
    val newsuc = seq.suc.zipWithIndex.filterNot { case (_, i) => sucdrop.contains(i + 1) }.map(_._1)
    val prem = mkseq(newant, newsuc)
    Ruleresult("weakening", mkvtree(seq, List(prem), Text("weakening")), Refineredtype,
               Fmaposlistarg(posses), Fmaposlistrestarg(posses), testres)
  }

  def weakening_formulas_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val posses = IOFunctions.select_fmas("Discard which formulas?", seq, goalinfo, Nil)
    if (posses.isEmpty) fail
    weakening_formulas_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(posses))
  }

  /* ------------------------- cut formula ------------------------- */

  def cut_formula_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = Oktestres

  def cut_formula_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.fmaargp && arg.thefma.typ == kiv.signature.GlobalSig.bool_type) Oktestres else Notestres

  /**
   * Premise 1 assumes phi (added at the end of the antecedent, so the positions of the other
   * formulas stay the same, but before the induction hypothesis, which stays the last formula),
   * premise 2 has to show it.
   */
  def cut_formula_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val phi = arg.thefma
    val prem1 = mkseq(if (goalinfo.indhypp) seq.ant.init :+ phi :+ seq.ant.last else seq.ant :+ phi, seq.suc)
    val prem2 = mkseq(seq.ant, phi :: seq.suc)
    Ruleresult("cut formula", mkvtree(seq, List(prem1, prem2), Text("cut formula")), Refineredtype,
               Fmaarg(phi), Fmarestarg(phi), testres)
  }

  def cut_formula_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val unitinfo = devinfo.get_unitinfo
    val phi = Edit.read_fma_plus("Cut Formula", "Enter the formula for the cut:",
                                 unitinfo.unitinfosysinfo, seq.vars, unitinfo.unitinfocursig, true)
    cut_formula_rule_arg(seq, goalinfo, testres, devinfo, Fmaarg(phi))
  }

  /* ------------------------- case distinction ------------------------- */

  private def casesp(leftp : Boolean, phi : Expr) : Boolean = phi match {
    case Con(_, _) => !leftp
    case Dis(_, _) => leftp
    case Imp(_, _) => leftp
    case Equiv(_, _) => true
    case Ite(_, _, _) => phi.typ == kiv.signature.GlobalSig.bool_type
    case _ => false
  }

  /**
   * The cases of the formula at fpos, each as the formulas added to the antecedent and succedent
   * in its place.
   */
  private def cases_of(leftp : Boolean, phi : Expr) : List[(List[Expr], List[Expr])] = phi match {
    case Con(f1, f2) if !leftp => List((Nil, List(f1)), (Nil, List(f2)))
    case Dis(f1, f2) if leftp => List((List(f1), Nil), (List(f2), Nil))
    case Imp(f1, f2) if leftp => List((Nil, List(f1)), (List(f2), Nil))
    case Equiv(f1, f2) =>
      if (leftp) List((List(f1, f2), Nil), (Nil, List(f1, f2)))
      else List((List(f1), List(f2)), (List(f2), List(f1)))
    case Ite(c, f1, f2) =>
      if (leftp) List((List(c, f1), Nil), (List(f2), List(c)))
      else List((List(c), List(f1)), (Nil, List(c, f2)))
    case _ => fail
  }

  def case_distinction_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(casesp(true, _)) || seq.suc.exists(casesp(false, _))) Oktestres else Notestres

  def case_distinction_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl(if (arg.fmaposargp && casesp(arg.thefmapos.theloc.leftlocp, seq.select_fpos(arg.thefmapos))) Oktestres
        else Notestres, Notestres)

  def case_distinction_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = arg.thefmapos
    val leftp = fpos.theloc.leftlocp
    val (phi, (ant1, ant2), (suc1, suc2)) = fpos.get_any_fma_and_rest(seq)
    val new_fmas = cases_of(leftp, phi)
    val prems = RuleGenerator.make_new_any_goals(new_fmas, (ant1, ant2), (suc1, suc2))
    Ruleresult("case distinction", mkvtree(seq, prems, Text("case distinction")), Refineredtype,
               Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def case_distinction_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_both("case distinction", (loc : Fmaloc, phi : Expr, _ : Devinfo) => casesp(loc.leftlocp, phi),
                                case_distinction_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- prop simplification ------------------------- */

  /**
   * One non-branching propositional step on the antecedent (leftp) or succedent: the formulas
   * replacing phi, or None if there is none.
   */
  private def simpl_step(leftp : Boolean, phi : Expr) : Option[(List[Expr], List[Expr])] = phi match {
    case Con(f1, f2) if leftp => Some((List(f1, f2), Nil))
    case Dis(f1, f2) if !leftp => Some((Nil, List(f1, f2)))
    case Imp(f1, f2) if !leftp => Some((List(f1), List(f2)))
    case Neg(f) => if (leftp) Some((Nil, List(f))) else Some((List(f), Nil))
    case _ if phi.truep => if (leftp) Some((Nil, Nil)) else None
    case _ if phi.falsep => if (leftp) None else Some((Nil, Nil))
    case _ => None
  }

  private def simplifiablep(seq : Seq) : Boolean =
    seq.ant.exists(simpl_step(true, _).isDefined) || seq.suc.exists(simpl_step(false, _).isDefined)

  /**
   * Applies the non-branching propositional steps as long as possible; new formulas go in front.
   */
  def prop_simplify_seq(seq : Seq) : Seq = {
    val antpos = seq.ant.indexWhere(simpl_step(true, _).isDefined)
    if (antpos >= 0) {
      val (newant, newsuc) = simpl_step(true, seq.ant(antpos)).get
      prop_simplify_seq(mkseq(newant ::: ListFct.remove_element(antpos + 1, seq.ant), newsuc ::: seq.suc))
    } else {
      val sucpos = seq.suc.indexWhere(simpl_step(false, _).isDefined)
      if (sucpos >= 0) {
        val (newant, newsuc) = simpl_step(false, seq.suc(sucpos)).get
        prop_simplify_seq(mkseq(newant ::: seq.ant, newsuc ::: ListFct.remove_element(sucpos + 1, seq.suc)))
      } else seq
    }
  }

  def prop_simplification_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (simplifiablep(seq)) Oktestres else Notestres

  def prop_simpl_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.emptyargp) prop_simplification_test(seq, goalinfo, devinfo) else Notestres

  def prop_simpl_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val prem = prop_simplify_seq(seq)
    if (prem == seq) fail
    Ruleresult("prop simplification", mkvtree(seq, List(prem), Text("prop simplification")), Refineredtype,
               Emptyarg, Emptyrestarg, testres)
  }

  def prop_simpl_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    prop_simpl_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  /* ------------------------- axioms ------------------------- */

  /**
   * The axioms of the current specification: the lemmas of the base marked as axioms.
   */
  private def axiom_names(devinfo : Devinfo) : List[String] =
    devinfo.devinfobase.theseqlemmas.filter(_.is_axiom).map(_.lemmaname)

  def apply_axiom_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (axiom_names(devinfo).nonEmpty) Oktestres else Notestres

  def apply_axiom_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.nameargp && axiom_names(devinfo).contains(arg.thename)) Oktestres
    else Notestres

  private def negated(phi : Expr, fmas : List[Expr]) : Boolean = fmas.exists { case Neg(psi) => psi == phi; case _ => false }

  /**
   * The instance of the axiom (with its instantiation) that is contained in the goal: its
   * antecedent formulas are in the goal's antecedent (or negated in its succedent), its succedent
   * formulas in the goal's succedent (or negated in its antecedent, as a proof's first goal has
   * them). The instances are found by matching the axiom against the goal as apply lemma
   * does; an error if none is contained in the goal.
   */
  private def axiom_instance(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, name : String, axiom : Seq) : (Seq, Instlist) = {
    val fvars = axiom.free
    val substs =
      if (fvars.isEmpty) List(Substlist(Nil, Nil))
      else orl(Lemma.match_apply_lemma_subst_both(seq, name, axiom, goalinfo, devinfo.devinfosysinfo, fvars, true)._1, Nil)
    substs.map { sl => val theta = Lemma.substlist_to_instlist(sl); (Lemma.inst_seq(axiom, theta), theta) }
      .find { case (inst, _) => inst.ant.forall(phi => seq.ant.contains(phi) || negated(phi, seq.suc)) &&
                                inst.suc.forall(phi => seq.suc.contains(phi) || negated(phi, seq.ant)) }
      .getOrElse(print_error_fail(lformat("The goal is not an instance of the axiom ~A.", name)))
  }

  /**
   * The goal contains an instance of the axiom: the axiom becomes a lemma goal referring to it.
   */
  def apply_axiom_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val name = arg.thename
    val axiom = devinfo.devinfobase.theseqlemmas.get_lemma(name).thelemma
    axiom_instance(seq, goalinfo, devinfo, name, axiom)
    Ruleresult("apply axiom", mkvtree(seq, List(axiom), Text("apply axiom")), Refineredtype,
               Namearg(name), Lemrestarg(name, axiom.ant ::: axiom.suc), testres)
  }

  def apply_axiom_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val names = axiom_names(devinfo)
    if (names.isEmpty) fail
    val (no, _) = kiv.gui.OutputFunctions.print_buttonlist("apply axiom", "Apply which axiom?", names)
    apply_axiom_rule_arg(seq, goalinfo, testres, devinfo, Namearg(names(no - 1)))
  }

  /**
   * A spec-axiom is given by the name of the specification and of the axiom: Rulearglist of two
   * Nameargs.
   */
  def apply_spec_axiom_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (devinfo.devinfosysinfo.sysdatas.speclemmabases.nonEmpty) Oktestres
    else Notestres

  def apply_spec_axiom_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.rulearglistp && arg.therulearglist.length == 2 &&
        arg.therulearglist.forall(_.nameargp)) Oktestres
    else Notestres

  def apply_spec_axiom_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val List(specname, axname) = arg.therulearglist.map(_.thename)
    val axioms = devinfo.devinfosysinfo.sysdatas.speclemmabases.filter(_.speclbname == specname).flatMap(_.speclbbases)
      .flatMap(ib => ib.instlbbase.theseqlemmas.filter(l => l.is_axiom && l.lemmaname == axname).map(l => (ib.instlbname, l.thelemma)))
    if (axioms.isEmpty) print_error_fail(lformat("~A is not an axiom of the specification ~A.", axname, specname))
    val (instname, axiom) = axioms.head
    val (_, theta) = axiom_instance(seq, goalinfo, devinfo, axname, axiom)
    Ruleresult("apply spec-axiom", mkvtree(seq, List(axiom), Text("apply spec-axiom")), Refineredtype,
               arg, Speclemrestarg(Pllemmagoaltypeinfo(axiom, theta.to_substlist(), specname, instname, axname)), testres)
  }

  def apply_spec_axiom_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val specs = devinfo.devinfosysinfo.sysdatas.speclemmabases
    val specnames = specs.map(_.speclbname)
    if (specnames.isEmpty) fail
    val (no, _) = kiv.gui.OutputFunctions.print_buttonlist("apply spec-axiom", "Axiom of which specification?", specnames)
    val spec = specs(no - 1)
    val axnames = spec.speclbbases.flatMap(_.instlbbase.theseqlemmas).filter(_.is_axiom).map(_.lemmaname).distinct
    if (axnames.isEmpty) print_error_fail(lformat("The specification ~A has no axioms.", spec.speclbname))
    val (ano, _) = kiv.gui.OutputFunctions.print_buttonlist("apply spec-axiom", "Apply which axiom?", axnames)
    apply_spec_axiom_rule_arg(seq, goalinfo, testres, devinfo,
                              Rulearglist(List(Namearg(spec.speclbname), Namearg(axnames(ano - 1)))))
  }
}
