package kiv.tl

import kiv.expr._
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_imp, mk_t_f_neg}
import kiv.util.Typeerror

/**
 * Temporal-logic members of expressions: the rely-guarantee formula as a sustains formula on the
 * runs of its program (fullsus), and the lastexc(..) atoms of a formula (tl_lastexcs).
 */
trait RGSusExpr { self: Expr =>

  /**
   * The property a run of the program of a rely-guarantee box or diamond must have, as a formula
   * on the run:
   *   fullrely sustains ((not last -> fullguar) and (last -> post))
   * (every step of the program keeps the guarantee and the invariant, and the run ends in a state
   * where the postcondition holds, as long as all earlier environment steps kept the rely and the
   * invariant). post is the formula, or with exception specifications the formula of
   * RGbasic.param_exc_phi_esl_app (normal end: the formula, end by an exception: its
   * postcondition). A diamond also terminates when the environment keeps the rely and the run
   * condition: and ([] (fullrely and run) -> <> last).
   * Then [: vl | R, G, INV, prog] phi holds exactly on the intervals where [: vl | prog] implies it.
   */
  def fullsus: Expr = this match {
    case r: RGFma =>
      val post = if (r.exceptions.isEmpty) r.fma else RGbasic.param_exc_phi_esl_app((r.fma, r.exceptions))
      val guarpost = mk_t_f_con(mk_t_f_imp(mk_t_f_neg(Laststep), fullguar), mk_t_f_imp(Laststep, post))
      val sus = TLFct.mk_t_f_sustains(fullrely, guarpost)
      r.optrun match {
        case Some(run) =>
          mk_t_f_con(sus, mk_t_f_imp(TLFct.mk_t_f_alw(mk_t_f_con(fullrely, run)), TLFct.mk_t_f_ev(Laststep)))
        case None => sus
      }
    case _ => throw Typeerror(List(simpleClassName + ".fullsus undefined: no rely-guarantee formula"))
  }

  /**
   * The lastexc atoms (lastexc() and lastexc(op)) that occur in the formula (also in the
   * exception specifications of program formulas), each once, in the order of their first
   * occurrence.
   */
  def tl_lastexcs: List[LastExc] = {
    def rec(e: Expr, acc: List[LastExc]): List[LastExc] = e match {
      case l: LastExc => if (acc.contains(l)) acc else l :: acc
      case _ =>
        val excfmas = e match {
          case w: WPFma => w.exceptions.map(_.fma)
          case r: RGFma => r.exceptions.map(_.fma)
          case _ => Nil
        }
        (e.subexprs ::: excfmas).foldLeft(acc)((a, s) => rec(s, a))
    }
    rec(this, Nil).reverse
  }
}
