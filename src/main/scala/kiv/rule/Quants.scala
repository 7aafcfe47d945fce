/*
 * Implements the quantifier, expand and choice rules of the sequent calculus, each as a test on
 * the whole goal, a test on a given argument, an interactive rule that picks a position and asks
 * for input, and an argument rule that builds the proof step. The interactive variants resolve
 * their choices into a Rulearg and hand it to the matching argument rule, so replaying a proof
 * with a stored argument skips the dialogs. The instantiation rules share inst_test_arg, inst_rule
 * and inst_rule_arg, parameterised by side and quantifier predicate. The eliminating, expanding
 * and choice rules locate their formula via RuleGenerator.getFmaPos and swap it in place with
 * seq.repl. Every rule yields one premise of type Refineredtype.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.ExprConstrs.{mkall, mkap, mkex}
import kiv.expr.Exprfuns.mkeq
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.Typeerror

/**
 * The quantifier rules:
 *  - all left / exists right instantiate a universal formula of the antecedent (an existential
 *    formula of the succedent) with terms; the instance is added in front of its side, the
 *    quantified formula stays unless the input says to discard it.
 *  - all right / exists left replace a universal formula of the succedent (an existential formula
 *    of the antecedent) by its body, with the bound variables renamed where they clash with the
 *    variables of the goal.
 *  - expand left / right: an equation f = g of functions becomes all x. f(x) = g(x) (on the
 *    right for new variables x directly).
 *  - choice left / right: all x. ex y. phi becomes ex f. all x. phi[f(x)/y].
 */
object Quants {

  /**
   * Orders the variables so that their types fit the given types: for every type the first unused
   * variable of that type. Fails if some type has no variable.
   */
  def sort_vars_to_types(vars : List[Xov], types : List[Type]) : List[Xov] =
    // Folds over the types with the result built in reverse and the still unused variables; e.g.
    // vars (a:nat, b:bool, c:nat) and types (nat, nat, bool) give a, then c, then b, so the result
    // is (a, c, b).
    types.foldLeft((List[Xov](), vars)) { case ((acc, rest), ty) =>
      // Each variable is consumed once (removed by reference equality), so two slots of the same
      // type need two variables of that type, otherwise a Typeerror is thrown.
      val v = rest.find(_.typ == ty).getOrElse(throw Typeerror(List(lformat("sort_vars_to_types: no variable of type ~A", ty))))
      (v :: acc, rest.filterNot(_ eq v))
    }._1.reverse

  /* ------------------------- helpers ------------------------- */

  private def get_indhyp(seq : Seq, goalinfo : Goalinfo) : Expr =
    // Without an induction hypothesis, true_op is compared against instead, so the filters in
    // all_l_test and inst_rule exclude only a formula equal to it.
    if (goalinfo.indhypp) seq.get_indhyp(goalinfo) else GlobalSig.true_op

  /**
   * Both the count and the pairwise types must agree; e.g. bound (x:nat, y:bool) fit the terms (0,
   * true) but not (0) alone.
   */
  private def terms_fit(vars : List[Xov], terms : List[Expr]) : Boolean =
    vars.length == terms.length && vars.zip(terms).forall { case (v, t) => v.typ == t.typ }

  /**
   * Fresh variables for those bound variables of vl that occur in the rest of the sequent.
   */
  private def rename_bound(vl : List[Xov], body : Expr, rest : Seq) : (List[Xov], Expr) = {
    // Only variables of the rest of the sequent count as clashes; bound variables that occur
    // nowhere else keep their names.
    val forbidden = rest.vars
    val clash = vl.filter(v => forbidden.contains(v))
    if (clash.isEmpty) (vl, body)
    else {
      // New names must avoid both the sequent's variables and those of the body, so renaming
      // cannot capture a variable already inside the body.
      val newvs = DefNewSig.new_xov_list(clash, forbidden ::: body.vars, forbidden ::: body.vars, true)
      val ren = clash.zip(newvs).toMap
      (vl.map(v => ren.getOrElse(v, v)), body.subst(clash, newvs, true, false))
    }
  }

  /**
   * The terms come from the input unchanged; their fit with the bound variables is checked by the
   * caller.
   */
  private def quant_terms(quant : Quantinput) : List[Expr] = quant.thequanttermlist
  /**
   * The discard flag is only honoured for the extended input form; otherwise the quantified
   * formula is always kept.
   */
  private def quant_discardp(quant : Quantinput) : Boolean = quant.extquanttermlistp && quant.discardp

  /* ------------------------- all left / exists right ------------------------- */

  private def inst_test_arg(loc : Fmaloc, quantp : Expr => Boolean)(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // orl supplies Notestres as the fallback if the check itself fails.
    orl({
      if (arg.exrargp) {
        val fpos = arg.exrpos
        val phi = seq.select_fpos(fpos)
        // A full Exrarg must point at the rule's side, carry terms (not a program input) and match
        // the bound variables in number and type.
        if (fpos.theloc == loc && quantp(phi) && !arg.exrquant.quantprogp && terms_fit(phi.vl, arg.exrquant.thequanttermlist)) Oktestres
        else Notestres
      } else if (arg.fmaposargp && arg.thefmapos.theloc == loc && quantp(seq.select_fpos(arg.thefmapos))) Oktestres
      else Notestres
    }, Notestres)

  /**
   * Accepts either a full Exrarg, whose stored terms are reused, or a bare position, for which the
   * user is asked for the terms.
   */
  private def inst_rule_arg(loc : Fmaloc, rulename : String, quantp : Expr => Boolean)
                           (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val (fpos, quant) =
      if (arg.exrargp) (arg.exrpos, arg.exrquant)
      else {
        val fpos = arg.thefmapos
        (fpos, ask_quant_input(loc, seq.select_fpos(fpos), seq, goalinfo, devinfo))
      }
    val phi = seq.select_fpos(fpos)
    // The formula at the position must still be of the rule's quantifier kind.
    if (!quantp(phi)) fail
    // the user aborted the input
    if (quant.extquanttermlistp && quant.abortp) fail
    // Checked again here since a direct call need not have passed inst_test_arg.
    val terms = quant_terms(quant)
    if (!terms_fit(phi.vl, terms)) print_error_fail(lformat("~A: the terms ~A do not fit the variables ~A.", rulename, terms, phi.vl))
    // Substitutes the terms for the bound variables in the body, e.g. all x. p(x) with terms (c)
    // gives p(c).
    val inst = phi.fma.subst(phi.vl, terms, true, false)
    // Keeping the quantified formula allows further instances of it later; removing it happens
    // before the instance is prepended, so positions refer to the original goal.
    val rest = if (quant_discardp(quant)) seq.remove_fpos(fpos) else seq
    // The instance is put first on the quantified formula's side.
    val prem =
      if (loc.leftlocp) mkseq(inst :: rest.ant, rest.suc)
      else mkseq(rest.ant, inst :: rest.suc)
    // The position and the full input are stored so the step can be replayed without asking again.
    Ruleresult(rulename, mkvtree(seq, List(prem), Text(rulename)), Refineredtype, Exrarg(fpos, quant), Quantrestarg(fpos, quant), testres)
  }

  /**
   * Opens the input dialog for the bound variables of phi, using the signature of the current
   * unit.
   */
  private def ask_quant_input(loc : Fmaloc, phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Quantinput = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    // Collects instances recorded earlier for this very formula under the "quantinst" heuristic
    // info, passed to the dialog; Nil if there is no such info.
    val used = orl(goalinfo.get_goal_heuristic_info("quantinst").thelquantinfo.filter(_._1 == phi).flatMap(_._2), Nil)
    RuleIO.get_quant_input(phi, devinfo, phi.vl, Nil, used, seq.free, false, csig)
  }

  private def inst_rule(loc : Fmaloc, rulename : String, quantp : Expr => Boolean)
                       (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val indhyp = get_indhyp(seq, goalinfo)
    val fmas = if (loc.leftlocp) seq.ant else seq.suc
    // The induction hypothesis is not offered as a candidate, even though it may be universal.
    val pos = RuleIO.get_position(fmas, rulename, (phi : Expr) => quantp(phi) && phi != indhyp)
    val fpos = Fmapos(loc, pos)
    val quant = ask_quant_input(loc, seq.select_fpos(fpos), seq, goalinfo, devinfo)
    inst_rule_arg(loc, rulename, quantp)(seq, goalinfo, testres, devinfo, Exrarg(fpos, quant))
  }

  /**
   * Applicable if some universal antecedent formula other than the induction hypothesis exists.
   */
  def all_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val indhyp = get_indhyp(seq, goalinfo)
    if (seq.ant.exists(phi => phi.allp && phi != indhyp)) Oktestres else Notestres
  }
  def all_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    inst_test_arg(Leftloc, _.allp)(seq, goalinfo, devinfo, arg)
  def all_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    inst_rule(Leftloc, "all left", _.allp)(seq, goalinfo, testres, devinfo)
  def all_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    inst_rule_arg(Leftloc, "all left", _.allp)(seq, goalinfo, testres, devinfo, arg)

  /**
   * Applicable if any succedent formula is existential.
   */
  def ex_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.suc.exists(_.exp)) Oktestres else Notestres
  def ex_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    inst_test_arg(Rightloc, _.exp)(seq, goalinfo, devinfo, arg)
  def ex_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    inst_rule(Rightloc, "exists right", _.exp)(seq, goalinfo, testres, devinfo)
  def ex_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    inst_rule_arg(Rightloc, "exists right", _.exp)(seq, goalinfo, testres, devinfo, arg)

  /* ------------------------- all right / exists left ------------------------- */

  private def elim_rule_arg(loc : Fmaloc, rulename : String, quantp : Expr => Boolean)
                           (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // The position comes from the argument; the formula there must be of the quantifier kind,
    // otherwise the rule fails.
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!quantp(phi)) fail
    val rest = seq.remove_fpos(fpos)
    // Only the (possibly renamed) body is used; its bound variables become free variables of the
    // premise.
    val (_, body) = rename_bound(phi.vl, phi.fma, rest)
    // The body replaces the quantified formula in its position, leaving all other positions
    // unchanged.
    val prem = seq.repl(fpos, body)
    Ruleresult(rulename, mkvtree(seq, List(prem), Text(rulename)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * Applicable if any succedent formula is universal.
   */
  def all_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.suc.exists(_.allp)) Oktestres else Notestres
  def all_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right((phi : Expr, _ : Devinfo) => phi.allp)(seq, goalinfo, devinfo, arg)
  def all_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    elim_rule_arg(Rightloc, "all right", _.allp)(seq, goalinfo, testres, devinfo, arg)
  def all_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("all right", (phi : Expr, _ : Devinfo) => phi.allp, all_r_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Applicable if any antecedent formula is existential.
   */
  def ex_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(_.exp)) Oktestres else Notestres
  def ex_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left((phi : Expr, _ : Devinfo) => phi.exp)(seq, goalinfo, devinfo, arg)
  def ex_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    elim_rule_arg(Leftloc, "exists left", _.exp)(seq, goalinfo, testres, devinfo, arg)
  def ex_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("exists left", (phi : Expr, _ : Devinfo) => phi.exp, ex_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- expand ------------------------- */

  private def expandablep(phi : Expr) : Boolean = phi.eqp && phi.term1.typ.funtypep

  /**
   * f = g with f, g functions becomes f(x1,...,xn) = g(x1,...,xn) for new variables x1..xn,
   * quantified universally in the antecedent.
   */
  private def expand_rule_arg(loc : Fmaloc, rulename : String)
                             (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!expandablep(phi)) fail
    val (seqvars, seqallvars) = (seq.vars, seq.allvars)
    // One new variable per argument type of the function, in order.
    val argtypes = phi.term1.typ.typelist
    // Each variable is chosen to avoid the goal's variables and those created before it, so all of
    // them are distinct.
    val newvars = argtypes.foldLeft(List[Xov]()) { (acc, ty) =>
      acc :+ DefNewSig.newxov("x", ty, false, seqvars ::: acc, seqallvars ::: acc, true, false) }
    // E.g. f = g of type (nat, bool) -> nat gives f(v1, v2) = g(v1, v2) for a new nat variable v1
    // and bool variable v2.
    val eq = mkeq(mkap(phi.term1, newvars), mkap(phi.term2, newvars))
    // In the succedent the new variables stay free, which is the same as proving the equation for
    // arbitrary values.
    val newfma = if (loc.leftlocp) mkall(newvars, eq) else eq
    val prem = seq.repl(fpos, newfma)
    Ruleresult(rulename, mkvtree(seq, List(prem), Text(rulename)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * Applicable if any antecedent formula is an expandable equation.
   */
  def expand_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(expandablep)) Oktestres else Notestres
  def expand_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left((phi : Expr, _ : Devinfo) => expandablep(phi))(seq, goalinfo, devinfo, arg)
  def expand_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    expand_rule_arg(Leftloc, "expand left")(seq, goalinfo, testres, devinfo, arg)
  def expand_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("expand left", (phi : Expr, _ : Devinfo) => expandablep(phi), expand_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Applicable if any succedent formula is an expandable equation.
   */
  def expand_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.suc.exists(expandablep)) Oktestres else Notestres
  def expand_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right((phi : Expr, _ : Devinfo) => expandablep(phi))(seq, goalinfo, devinfo, arg)
  def expand_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    expand_rule_arg(Rightloc, "expand right")(seq, goalinfo, testres, devinfo, arg)
  def expand_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("expand right", (phi : Expr, _ : Devinfo) => expandablep(phi), expand_r_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- choice ------------------------- */

  private def choicep(phi : Expr) : Boolean = phi.allp && phi.fma.exp

  /**
   * all x. ex y. phi becomes ex f. all x. phi[f(x)/y] with new function variables f.
   */
  private def choice_rule_arg(loc : Fmaloc, rulename : String)
                             (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!choicep(phi)) fail
    // xs are the outer universal variables, ys the inner existential ones, and body is the formula
    // under both.
    val xs = phi.vl
    val ys = phi.fma.vl
    val body = phi.fma.fma
    val (seqvars, seqallvars) = (seq.vars, seq.allvars)
    val fs = ys.foldLeft(List[Xov]()) { (acc, y) =>
      // Each new function variable maps the types of xs to the type of its y and avoids the goal's
      // variables and the earlier new ones.
      acc :+ DefNewSig.newxov("f", Type.mkfuntype(xs.map(_.typ), y.typ), false, seqvars ::: acc, seqallvars ::: acc, true, false) }
    // Each y is replaced by its function applied to all xs, e.g. all x. ex y. p(x, y) gives ex f.
    // all x. p(x, f(x)).
    val newbody = body.subst(ys, fs.map(f => mkap(f, xs)), true, false)
    val newfma = mkex(fs, mkall(xs, newbody))
    // The choice formula replaces the original at the same position on either side.
    val prem = seq.repl(fpos, newfma)
    Ruleresult(rulename, mkvtree(seq, List(prem), Text(rulename)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * Applicable if any antecedent formula has the all-ex shape.
   */
  def choice_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.ant.exists(choicep)) Oktestres else Notestres
  def choice_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left((phi : Expr, _ : Devinfo) => choicep(phi))(seq, goalinfo, devinfo, arg)
  def choice_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    choice_rule_arg(Leftloc, "choice left")(seq, goalinfo, testres, devinfo, arg)
  def choice_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("choice left", (phi : Expr, _ : Devinfo) => choicep(phi), choice_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Applicable if any succedent formula has the all-ex shape.
   */
  def choice_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (seq.suc.exists(choicep)) Oktestres else Notestres
  def choice_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right((phi : Expr, _ : Devinfo) => choicep(phi))(seq, goalinfo, devinfo, arg)
  def choice_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    choice_rule_arg(Rightloc, "choice right")(seq, goalinfo, testres, devinfo, arg)
  def choice_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("choice right", (phi : Expr, _ : Devinfo) => choicep(phi), choice_r_rule_arg)(seq, goalinfo, testres, devinfo)
}
