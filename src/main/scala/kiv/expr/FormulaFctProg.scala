package kiv.expr

import kiv.prog._

/**
 * The atomic formulas of the tests of a program (for FormulaFctPExpr.atexprs_of_pexprandpath).
 */
trait FormulaFctProg {
  self: Prog =>

  /*
   * The atomic formulas of the tests and subprograms of this program (reached by path p), each with
   * its path. The path steps are those of ContextRewrite: for an if 0 the test, 1 the then and 2 the
   * else branch; for a while 0 the test and 1 the body; for atomic 0 the test and 1 the body; for a
   * sequence and the other binary programs 0 and 1; for a let 1 the body.
   */
  def atexprs_of_progandpath(p: List[Int]): List[(Expr, List[Int])] = self match {
    case ai: AnyIf =>
      ai.bxp.atexprs_of_pexprandpath(true, p ::: List(0)) :::
      ai.prog1.atexprs_of_pexprandpath(true, p ::: List(1)) :::
      ai.optprog2.toList.flatMap(_.atexprs_of_pexprandpath(true, p ::: List(2)))
    case aw: AnyWhile =>
      aw.bxp.atexprs_of_pexprandpath(true, p ::: List(0)) :::
      aw.prog.atexprs_of_pexprandpath(true, p ::: List(1))
    case at: Atomic =>
      at.simplebxp.atexprs_of_exprandpath(true, p ::: List(0)) :::
      at.prog.atexprs_of_pexprandpath(true, p ::: List(1))
    case ip: IntPar =>
      ip.prog1.atexprs_of_pexprandpath(true, p ::: List(1)) :::
      ip.prog2.atexprs_of_pexprandpath(true, p ::: List(3))
    case bp: BinaryProg =>
      bp.prog1.atexprs_of_pexprandpath(true, p ::: List(0)) :::
      bp.prog2.atexprs_of_pexprandpath(true, p ::: List(1))
    case up: UnaryProg => up.prog.atexprs_of_pexprandpath(true, p ::: List(0))
    case lt: AnyLet => lt.prog.atexprs_of_pexprandpath(true, p ::: List(1))
    case _ => Nil
  }

  /** The atomic formulas of the tests of this program. */
  def atexprs_of_prog: List[Expr] = atexprs_of_progandpath(Nil).map(_._1)

  /** The first statement of a sequence (the program itself if it is no sequence). */
  def split_leadingstm: PExpr =
    if (compp) self.prog1 match {
      case p: Prog => p.split_leadingstm
      case other => other
    }
    else self
}
