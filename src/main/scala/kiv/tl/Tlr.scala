package kiv.tl

import kiv.expr._
import kiv.prog.Prog
import kiv.tl.Param.LTLMT
import kiv.tl.Tlrstructs._
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * The application of the rules written with rule patterns (Tlrstructs): the result sequent of a
 * match.
 */
object Tlr {

  /**
   * The result of a rule with the pattern sequent whose formulas are pairs and whose rests on the
   * left and right are pl and pr: the formulas' environment stays, the formula of the state becomes
   * the conjunction of the instances of the pairs (see pair_fma).
   */
  def seq(pairs: List[Tlrpair], pl: Tlrseqrest, pr: Tlrseqrest): (Tlstate[Tlseq], LTLMT) => Tlstate[Tlseq] = {
    if (!pl.leftp || pr.leftp)
      throw Typeerror(List("pattern sequent: the rests on the left and right are swapped"))
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val Tlseq(env, fma) = state.st_obj
      state.setSt_obj(Tlseq(env, FormulaFct.mk_conjunction(pairs.map(pair_fma(_, fma, mt)))))
    }
  }

  /**
   * For the pair ppatpair(vl, pbox(alpha, pbox(beta, phi))) (or with pdia twice) the formula must
   * be a box (the vl program formula or an rg box; an rg diamond for pdia) with the frame vl and the
   * program alpha of the match; its postcondition is bound to phi. The result is the conjunction of
   * the assertions that beta annotates its program with and the formula with the program of beta
   * (the new program of its chspchoice) and the postcondition phi. Fails if the formula does not
   * fit.
   */
  def pair_fma(pair: Tlrpair, fma: Expr, mt: LTLMT): Expr = {
    val (boxp, inprog, cont) = pair.fma match {
      case Tlrbox(p, c) => (true, p, c)
      case Tlrdia(p, c) => (false, p, c)
      case _ => throw Typeerror(List("pattern pair without box or diamond: " + pair))
    }
    val (outprog, post) = cont match {
      case Tlrbox(p, q) if boxp => (p, q)
      case Tlrdia(p, q) if !boxp => (p, q)
      case _ => throw Typeerror(List("pattern pair changes box and diamond: " + pair))
    }
    val fmaboxp = fma match {
      case Varprogexpr(_, _) | Rgbox0(_, _, _, _, _, _, _) => true
      case Rgdia0(_, _, _, _, _, _, _, _) => false
      case _ => fail()
    }
    val (vl, prog, optpost) = progfma_parts(fma)
    if (fmaboxp != boxp ||
        vl != tlrpat_vl(pair.vl).apply_patmatch(mt) ||
        prog != tlrpat_prog(inprog).apply_patmatch(mt))
      fail()
    val mt1 = Param.copy_mt(mt)
    optpost.foreach(p => tlrpat_expr(post).patmatch(p, mt1))
    val newprog: Prog = tlrpat_prog(outprog).apply_patmatch(mt1)
    val assertions = tlrpat_assertions(outprog).map(_.apply_patmatch(mt1)).filterNot(_.truep)
    val newfma = fma match {
      case Varprogexpr(fvl, _) => Varprogexpr(fvl, newprog)
      case Rgbox0(fvl, rely, guar, inv, _, _, esl) =>
        Rgbox0(fvl, rely, guar, inv, newprog, tlrpat_expr(post).apply_patmatch(mt1), esl)
      case Rgdia0(fvl, rely, guar, inv, run, _, _, esl) =>
        Rgdia0(fvl, rely, guar, inv, run, newprog, tlrpat_expr(post).apply_patmatch(mt1), esl)
    }
    FormulaFct.mk_conjunction(assertions :+ newfma)
  }
}
