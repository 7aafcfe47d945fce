package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.rule._
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.prog.ProgFct._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Primitive._
import kiv.tl.StrategyFct._

/**
 * The rule "tlwhile abstract": a while loop (while or while*) that starts the program of a
 * temporal program formula [: vl | while eps do alpha; beta] in the antecedent is abstracted by an
 * invariant INV, in the way Invprecond's "establish invariant" abstracts a star program.
 */
object Whileloop {

  /** The while loop that starts the program of a program formula, with its condition as formula. */
  private def first_while(phi: Expr): Option[(Prog, Expr, PExpr)] =
    if (phi.varprogexprp) {
      phi.prog.flatten_comp.head match {
        case w @ While(bxp: Expr, body) => Some((w, bxp, body))
        case w @ Itlwhile(bxp: Expr, body) => Some((w, bxp, body))
        case _ => None
      }
    }
    else None

  def is_tlwhile(phi: Expr): Boolean = first_while(phi).isDefined

  def tlwhile_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    if (seq.ant exists is_tlwhile)
      Oktestres
    else
      Notestres
  }

  def tlwhile_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = {
    if (arg.fmafmaposargp && arg.thefma.unprimedplfmap && arg.thefmapos.theloc.leftlocp) {
      val (fmas, pos) = (seq.ant, arg.thefmapos.thepos)
      if (pos < 1 || pos > fmas.length || !is_tlwhile(fmas(pos - 1))) Notestres else Oktestres
    }
    else Notestres
  }

  /**
   * Premises, for the invariant INV and the other formulas Gamma |- Delta:
   * 1. Gamma |- INV, Delta (the invariant holds when the loop starts);
   * 2. INV and eps and [: vl | alpha], Gamma' |- [] (last -> INV), Delta' (one iteration keeps the
   *    invariant; Gamma', Delta' as in establish invariant);
   * 3. [: vl | while eps do { [: vl | alpha] and INV }; beta], Gamma |- Delta (the loop with
   *    the invariant at the start of every iteration).
   */
  def tlwhile_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                         devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    if (arg.emptyargp) throw fail
    val the_pos = arg.thefmapos
    val inv = arg.thefma

    val tree = rotate_rule(List(the_pos), seq)
    val seq1 = tree.prem(1)
    val while_fma = seq1.ant.head
    val (stm, eps, body) = first_while(while_fma).getOrElse(throw fail)
    val stms = while_fma.prog.flatten_comp
    val gamma = seq1.ant.tail
    val bodyfma = mkvarprogexpr(while_fma.vl, body)
    val newbody = mkexprprog(mkcon(bodyfma, inv))
    val newstm = if (stm.whilep) mkwhile(eps, newbody) else mkitlwhile(eps, newbody)
    val newwhilefma = mkvarprogexpr(while_fma.vl, mk_comp_2(newstm :: stms.tail))
    val prem1 = mkseq(gamma, inv :: seq.suc)
    val prem2 = mkseq(mkcon(mkcon(inv, eps), bodyfma) :: gamma.map(s_lem_infix_modf),
                      mkalw(mkimp(Laststep, inv)) ::
                      seq.suc.map((x) => env_neg(s_lem_infix_modf(env_neg(x)))))
    val prem3 = mkseq(newwhilefma :: gamma, seq.suc)
    val tree1 = mkvtree(seq, List(prem1, prem2, prem3), Text(""))
    Ruleresult("tlwhile abstract", tree1, Refineredtype, arg, Fmaposrestarg(the_pos), testres)
  }

  def tlwhile_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val fmas_pos = Map2((x : Expr, y : Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1, seq.ant.length + 1))
    val good_fps = fmas_pos filter ((x) => is_tlwhile(x._1))
    if (good_fps.isEmpty) throw fail
    val names = OutputFunctions.format_fmas(fsts(good_fps))
    val res = if (1 == names.length) 1 else
      OutputFunctions.print_buttonlist("tlwhile abstract", "Abstract which while loop ?", names)._1
    val inv = Edit.read_fma_plus("Invariant", "Please enter the invariant of the while loop.",
                                 sysinfo, seq.vars, csig, true)
    val apos = good_fps(res - 1)._2
    tlwhile_l_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(inv, apos))
  }
}
