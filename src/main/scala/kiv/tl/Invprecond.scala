/*
 * Implements four interactive temporal-logic sequent rules: establishing an invariant on a starred
 * program, establishing a precondition between the two halves of a compound program, and unfolding
 * one always or eventually formula by a single step. Each rule has a test that checks whether any
 * antecedent or succedent formula fits, and an argument test that checks one chosen position. Each
 * also has an interactive entry that collects candidates, asks the user to choose when there is
 * more than one, and builds a rule argument. That entry then calls the matching rule_arg method,
 * which builds the proof tree. Formula positions are 1-based throughout, so list access always
 * uses pos - 1.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.rule._
import kiv.prog.ProgConstrs._
import kiv.prog.ProgFct._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.signature.GlobalSig._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Primitive._
import kiv.tl.StrategyFct._

object Invprecond {

  /******************************* Establish Invariant ************************************************************/

  def is_tlstar(phi: Expr): Boolean = {
    // The program is flattened into its sequence of statements and only the first one is checked
    // for being a star, so a star later in a sequential composition does not qualify; flatten_comp
    // must return a non-empty list for head to succeed.
    if (phi.varprogexprp) {
      val stm2 = phi.prog.flatten_comp.head
      stm2.pstarp
    }
    else false
  }

  def establish_inv_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Applicability test for the rule without arguments: true as soon as one antecedent formula
    // begins with a starred program.
    if (seq.ant exists is_tlstar)
      Oktestres
    else
      Notestres
  }

  def establish_inv_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = {
    // The argument must pair a formula that passes unprimedplfmap (the invariant) with a position
    // in the antecedent.
    if (arg.fmafmaposargp && arg.thefma.unprimedplfmap && arg.thefmapos.theloc.leftlocp) {
      val (fmas, pos) = (seq.ant, arg.thefmapos.thepos)
      // Position 3 in an antecedent of length 2 is rejected here before fmas(2) could be read.
      if(pos > fmas.length || !is_tlstar(fmas(pos - 1))) Notestres else Oktestres
    }
    else Notestres
  }

  def establish_inv_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                     devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // An empty argument means no formula or position was supplied, so the rule cannot be built.
    if (arg.emptyargp) throw fail
    val the_pos = arg.thefmapos
    val lseq = seq.ant.length
    val pos = the_pos.thepos
    val inv = arg.thefma

    // The rest of the method relies on premise 1 of the rotated tree having the chosen star
    // formula at the head of its antecedent, with the remaining antecedent in gamma.
    val tree = rotate_rule(List(the_pos), seq)
    val seq1 = tree.prem(1)
    // The head of the flattened program is the star statement; stms.tail is the code that follows
    // it and is kept unchanged in the rebuilt sequence.
    val star_fma = seq1.ant.head
    val stms = star_fma.prog.flatten_comp
    val stm = stms.head
    val gamma = seq1.ant.tail
    // the star program now also establishes the invariant after each iteration
    val newstm = mkpstar(mkexprprog(mkcon( mkvarprogexpr(star_fma.vl, stm.prog), inv)))
    val newstarfma = mkvarprogexpr(star_fma.vl, mk_comp_2(newstm :: stms.tail))
    // First premise: the invariant must hold in the current state, derived from the other
    // antecedent formulas and the original succedent.
    val prem1 = mkseq(gamma, inv :: seq.suc)
    // Second premise: starting from the invariant and one run of the loop body, the invariant must
    // hold at the last step; the context is passed through s_lem_infix_modf, and succedent
    // formulas are negated, modified and negated back.
    val prem2 = mkseq(mkcon(inv, mkvarprogexpr(star_fma.vl, stm.prog)) :: gamma.map(s_lem_infix_modf),
                      mkalw(mkimp(Laststep, inv)) ::
                    seq.suc.map((x) => env_neg(s_lem_infix_modf(env_neg(x)))))
    // Third premise: the original goal, with the star formula replaced by one whose body also
    // asserts the invariant.
    val prem3 = mkseq(newstarfma :: gamma, seq.suc)
    val tree1 = mkvtree(seq, List(prem1, prem2, prem3), Text(""))
    Ruleresult("establish invariant", tree1, Refineredtype, arg, Fmaposrestarg(the_pos), testres)
  }

  def establish_inv_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val base = devinfo.devinfobase
    // Pairs each antecedent formula with its 1-based left position, e.g. [a, b] gives [(a, Leftloc
    // 1), (b, Leftloc 2)].
    val fmas_pos = Map2((x : Expr, y : Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1, seq.ant.length + 1))
    val good_fps = fmas_pos filter ((x) => is_tlstar(x._1))
    val names = OutputFunctions.format_fmas(fsts(good_fps))
    // With one candidate no dialog is shown and index 1 is used; otherwise the button list returns
    // a 1-based choice.
    val res = if(1 == names.length) 1 else
      OutputFunctions.print_buttonlist("Establish invariant", "Apply establish invariant on which formula ?",
                                       names)._1
    // The invariant is read after the formula is chosen, against the sequent's variables and the
    // current signature.
    val inv = Edit.read_fma_plus ("Invariant", "Please enter the invariant to be added to the star program.",
                                  sysinfo, seq.vars, csig, true)
    val afma_p = good_fps(res - 1)
    val (apos) = afma_p._2
    establish_inv_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(inv, apos))
  }

  /******************************* Establish Precondition ***********************************************************/

  def is_tlcomp(phi : Expr): Boolean = {
    // Qualifies only when the whole program of the formula is a compound, i.e. prog1 followed by
    // prog2.
    if (phi.varprogexprp) phi.prog.compp
    else false
  }

  def establish_precond_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Applicability test: true if some antecedent formula has a compound program.
    if (seq.ant exists is_tlcomp)
      Oktestres
    else
      Notestres
  }

  def establish_precond_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = {
    // Same checks as for the invariant rule, but the chosen antecedent formula must have a
    // compound program.
    if (arg.fmafmaposargp && arg.thefma.unprimedplfmap && arg.thefmapos.theloc.leftlocp) {
      val (fmas, pos) = (seq.ant, arg.thefmapos.thepos)
      if(pos > fmas.length || !is_tlcomp(fmas(pos - 1))) Notestres else Oktestres
    }
    else Notestres
  }

  def establish_precond_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                 devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    if (arg.emptyargp) throw fail
    val the_pos = arg.thefmapos
    val lseq = seq.ant.length
    val pos = the_pos.thepos
    val precond = arg.thefma

    // As in the invariant rule, the chosen compound formula is expected at the head of the rotated
    // antecedent.
    val tree = rotate_rule(List(the_pos), seq)
    val seq1 = tree.prem(1)
    val comp_fma = seq1.ant.head
    val stm = comp_fma.prog
    val beta = stm.prog2
    val gamma = seq1.ant.tail
    // The second half is rewritten to run beta together with precond, so the precondition becomes
    // available when beta starts.
    val newbeta = mkexprprog(mkcon(mkvarprogexpr(comp_fma.vl, beta), precond))
    val newcompfma = mkvarprogexpr(comp_fma.vl, mkcomp(stm.prog1 , newbeta))
    // First premise: running only prog1 under the prefix-modified context must end in a state
    // where precond holds.
    val prem1 = mkseq(mkvarprogexpr(comp_fma.vl, stm.prog1) :: gamma.map(s_lem_prefix_modf),
                      mkalw(mkimp(Laststep, precond)) ::
                     seq.suc.map((x) => env_neg(s_lem_prefix_modf(env_neg(x)))))
    // Second premise: the original goal with the compound replaced by prog1 followed by the
    // strengthened second half; two premises result, unlike three in the invariant rule.
    val prem2 = mkseq(newcompfma :: gamma, seq.suc)
    val tree1 = mkvtree(seq, List(prem1, prem2), Text(""))
    Ruleresult("establish precondition", tree1, Refineredtype, arg, Fmaposrestarg(the_pos), testres)
  }

  def establish_precond_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val base = devinfo.devinfobase
    val fmas_pos = Map2((x : Expr, y : Int) => (x, Fmapos(Leftloc, y)), seq.ant,
                        List.range(1, seq.ant.length + 1))
    val good_fps = fmas_pos filter ((x) => is_tlcomp(x._1))
    val names = OutputFunctions.format_fmas(fsts(good_fps))
    val res = if(1 == names.length) 1 else
      OutputFunctions.print_buttonlist("Establish precondition",
                                       "Apply establish precondition on which formula ?", names)._1
    val precond = Edit.read_fma_plus ("Precondition", "Please enter the precondition to be added to the compound program.",
                                  sysinfo, seq.vars, csig, true)
    val afma_p = good_fps(res - 1)
    val (apos) = afma_p._2
    establish_precond_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(precond, apos))
  }

  /******************************* Execute Always *******************************************************************/

  def execute_always_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    // Applicability test: true when the succedent contains an always formula.
    if (seq.suc exists (_.alwp)) Oktestres else Notestres
  }

  def execute_always_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
    // Only a plain position argument on the right side is accepted.
    if (!arg.fmaposargp || !arg.thefmapos.theloc.rightlocp) Notestres else {
      val pos = arg.thefmapos.thepos
      val sucfmas = seq.suc
      if (pos > sucfmas.length || !sucfmas (pos - 1).alwp) Notestres else Oktestres
    }
  }

  def execute_always_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult,
                              devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val pos = arg.thefmapos.thepos
    val phi = seq.suc(pos - 1)
    // Position 0 matches no 1-based antecedent index, so with no induction hypothesis nothing is
    // kept by the first case.
    val indhyppos = if(goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
    // Builds one premise for a single step. In the antecedent the induction hypothesis stays as
    // is, alw p becomes p ∧ alw p, static formulas stay, and all others become true. In the
    // succedent the chosen alw r becomes r, ev s becomes s ∨ ev s, static formulas stay, and all
    // others become false. Example: ant [alw p, q] with q neither static nor always, suc [alw r,
    // ev s], pos 1 gives ant [p ∧ alw p, true] and suc [r, s ∨ ev s].
    val prem = mkseq(enumerate(seq.ant).map((pa) =>
                      if (pa._1 == indhyppos) pa._2
                      else if (pa._2.alwp) mkcon(pa._2.fma, pa._2)
                      else if (pa._2.tl_staticp) pa._2
                      else true_op),
                   enumerate(seq.suc).map((pa) =>
                     if (pa._1 == pos) pa._2.fma
                     else if (pa._2.evp) mkdis(pa._2.fma, pa._2)
                     else if (pa._2.tl_staticp) pa._2
                     else false_op))
    val tree1 = mkvtree(seq, List(prem), Text(""))
    Ruleresult("execute always", tree1, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  def execute_always_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Rightloc, y)), seq.suc,
                        List.range(1, seq.suc.length + 1))
    val good_fps = fmas_pos filter ((x) => x._1.alwp)
    val names = OutputFunctions.format_fmas(fsts(good_fps))
    // A single always formula is taken without asking; the chosen position is then passed on as a
    // Fmaposarg.
    val res = if(1 == names.length) 1
      else OutputFunctions.print_buttonlist("Execute Always", "Execute which always formula ?", names)._1
    val afma_p = good_fps(res - 1)
    val (apos) = afma_p._2
    execute_always_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(apos))
  }

  /********************************** Execute Eventually ************************************************************/

  def execute_eventually_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult = {
    // Applicability test: true when the antecedent contains an eventually formula.
    if (seq.ant exists (_.evp)) Oktestres else Notestres
  }

  def execute_eventually_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo,
                                  arg: Rulearg): Testresult = {
    // Mirrors the always test, but the position must lie in the antecedent and name an eventually
    // formula.
    if (!arg.fmaposargp || !arg.thefmapos.theloc.leftlocp) Notestres else {
      val pos = arg.thefmapos.thepos
      val antfmas = seq.ant
      if (pos > antfmas.length || !antfmas (pos - 1).evp) Notestres else Oktestres
    }
  }

  def execute_eventually_rule_arg(seq: Seq, goalinfo: Goalinfo,
                                  testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val pos = arg.thefmapos.thepos
    val phi = seq.ant(pos - 1)
    // The chosen ev p in the antecedent becomes p. Other antecedent always formulas are unfolded
    // to body ∧ formula, and succedent eventually formulas to body ∨ formula. Static formulas
    // stay, and everything else becomes true on the left or false on the right. Unlike execute
    // always, no induction hypothesis is kept.
    val prem = mkseq(enumerate(seq.ant).map((pa) =>
                      if (pa._1 == pos) pa._2.fma
                      else if (pa._2.alwp) mkcon(pa._2.fma, pa._2)
                      else if (pa._2.tl_staticp) pa._2
                      else true_op),
                   seq.suc.map((x) =>
                     if (x.evp) mkdis(x.fma, x)
                     else if (x.tl_staticp) x
                     else false_op))
    val tree1 = mkvtree(seq, List(prem), Text(""))
    Ruleresult("execute eventually", tree1, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  def execute_eventually_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Leftloc, y)), seq.ant,
                        List.range(1, seq.ant.length + 1))
    val good_fps = fmas_pos filter ((x) => x._1.evp)
    val names = OutputFunctions.format_fmas(fsts(good_fps))
    // One candidate is used directly; otherwise the user's 1-based choice selects from good_fps.
    val res = if(1 == names.length) 1
              else OutputFunctions.print_buttonlist("Execute Eventually", "Execute which eventually formula ?", names)._1
    val afma_p = good_fps(res - 1)
    val (apos) = afma_p._2
    execute_eventually_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(apos))
  }

}
