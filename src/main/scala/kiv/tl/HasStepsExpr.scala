/*
 * Classifies formulas with three values (truebot, falsebot, unknownbot) for the steps and blocks
 * properties, with separate functions for antecedent and succedent position. The antecedent and
 * succedent versions call each other for negations and implication premises, so a formula's
 * position flips at each such step. Program formulas hand over to their program's prog_stepsp or
 * prog_blocksp. Temporal operators such as Boxe, Diae and Sdiae, and any constructor not matched,
 * give unknownbot.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.util.Typeerror

trait HasStepsExpr { this:Expr =>
  /**
   * A plain expression is not a program, so both program queries throw Typeerror. The lastexc list
   * has a default, the empty list.
   */
  def prog_blocksp: Boolbot = throw Typeerror("Internal Error: prog_blocksp called with Expr")
  def prog_stepsp: Boolbot = throw Typeerror("Internal Error: prog_stepsp called with Expr")
  def prog_non_step_lastexc_exprs: List[Expr] = Nil

  def fma_steps_antp: Boolbot = {
    this match {
      // A negated antecedent formula is judged as if it stood in the succedent, and the succedent
      // version mirrors this.
      case Neg(fma) => fma.fma_steps_sucp
      case Con(fma1, fma2) => fma1.fma_steps_antp joinfbot
    (fma2.fma_steps_antp)
      case Dis(fma1, fma2) => fma1.fma_steps_antp chsbot (fma2.fma_steps_antp)
      // The premise of an implication is judged on the opposite side, as a negation would be.
      case Imp(fma1, fma2) => fma1.fma_steps_sucp chsbot (fma2.fma_steps_antp)
      case All(_, fma) => fma.fma_steps_antp
      case Ex(_, fma) => fma.fma_steps_antp
      case Boxe(_, _, _) | Diae(_, _, _) | Sdiae(_, _, _) => Boolbot.unknownbot
      // Laststep and LastExc give falsebot here and truebot in succedent position.
      case Laststep | LastExc(_) => Boolbot.falsebot
      case Alw(fma) => fma.fma_steps_antp
      // A strong next (Snx) gives truebot in the antecedent, while the weak next (Wnx) gives
      // truebot in the succedent.
      case Snx(_) => Boolbot.truebot
      // Varprogexpr carries a program, so the answer comes from that program's prog_stepsp.
      case Varprogexpr(_, p) => p.prog_stepsp
      case _ => Boolbot.unknownbot
    }
  }

  def fma_steps_sucp : Boolbot = {
    this match {
      case Neg(fma) => fma.fma_steps_antp
      case Con(fma1, fma2) => fma1.fma_steps_sucp chsbot (fma2.fma_steps_sucp)
      case Dis(fma1, fma2) => fma1.fma_steps_sucp joinfbot
    (fma2.fma_steps_sucp)
      case Imp(fma1, fma2) => fma1.fma_steps_antp joinfbot
    (fma2.fma_steps_sucp)
      case All(_, fma) => fma.fma_steps_sucp
      case Ex(_, fma) => fma.fma_steps_sucp
      case Boxe(_, _, _) | Diae(_, _, _) | Sdiae(_, _, _) => Boolbot.unknownbot
      case Laststep | LastExc(_) => Boolbot.truebot
      case Ev(fma) => fma.fma_steps_sucp
      case Wnx(_) => Boolbot.truebot
      case r: RGFma => r.prog.prog_stepsp
      case _ => Boolbot.unknownbot
    }
  }

  def fma_blocks_antp: Boolbot = {
    this match {
      case Neg(fma) => fma.fma_blocks_sucp
      case Con(fma1, fma2) => fma1.fma_blocks_antp joinfbot
    (fma2.fma_blocks_antp)
      case Dis(fma1, fma2) => fma1.fma_blocks_antp chsbot (fma2.fma_blocks_antp)
      case Imp(fma1, fma2) => fma1.fma_blocks_sucp chsbot (fma2.fma_blocks_antp)
      case All(_, fma) => fma.fma_blocks_antp
      case Ex(_, fma) => fma.fma_blocks_antp
      case Boxe(_, _, _) | Diae(_, _, _) | Sdiae(_, _, _) => Boolbot.unknownbot
      case Laststep | LastExc(_) => Boolbot.falsebot
      // Blocked gives truebot in the antecedent and falsebot in the succedent, mirroring Laststep
      // in fma_steps_antp.
      case Blocked => Boolbot.truebot
      case Alw(fma) => fma.fma_blocks_antp
      case Varprogexpr(_, p) => p.prog_blocksp
      case _ => Boolbot.unknownbot
    }
  }

  def fma_blocks_sucp: Boolbot = {
    this match {
      case Neg(fma) => fma.fma_blocks_antp
      case Con(fma1, fma2) => fma1.fma_blocks_sucp chsbot (fma2.fma_blocks_sucp)
      case Dis(fma1, fma2) => fma1.fma_blocks_sucp joinfbot
    (fma2.fma_blocks_sucp)
      case Imp(fma1, fma2) => fma1.fma_blocks_antp joinfbot
    (fma2.fma_blocks_sucp)
      case All(_, fma) => fma.fma_blocks_sucp
      case Ex(_, fma) => fma.fma_blocks_sucp
      case Boxe(_, _, _) | Diae(_, _, _) | Sdiae(_, _, _) => Boolbot.unknownbot
      case Ev(fma) => fma.fma_blocks_sucp
      case Blocked => Boolbot.falsebot
      // The program inside an RGFma decides, through prog_blocksp.
      case r: RGFma => r.prog.prog_blocksp
      case _ => Boolbot.unknownbot
    }
  }
}
