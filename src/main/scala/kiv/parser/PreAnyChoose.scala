/*
 * Parsed choose programs, plain and ITL, keep their parts here: the abstract base gathers
 * locations, program tokens and label tokens from them, and each case class supplies a constructor
 * for the finished program and one for its pattern form, both taking the bound variables, test,
 * body and alternative.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * choose patchoosevl with bxp in prog ifnone prog2 (plain and ITL). chooseToken is null for a
 * choose that was not written in the source.
 */
abstract class PreAnyChoose extends PreProg {
  val chooseToken: StringAndLocation
  val patchoosevl: PreVl
  val bxp: PreExpr
  val prog: PrePExpr
  val prog2: Option[PrePExpr]
  def prog_constr: (List[Xov], Expr, PExpr, PExpr) => Prog
  def patprog_constr: (PatVl, PatExpr, PatPExpr, PatPExpr) => PatProg
  /**
   * A null chooseToken yields no token, so locations and progTokens skip it instead of failing.
   */
  private def tokens: List[StringAndLocation] = if (chooseToken == null) Nil else List(chooseToken)
  override def locations: List[Location] =
    tokens.map(_.loc) ::: patchoosevl.locations ::: bxp.locations ::: prog.locations ::: prog2.toList.flatMap(_.locations)
  def progTokens: List[StringAndLocation] =
    tokens ::: bxp.progTokens ::: prog.progTokens ::: prog2.toList.flatMap(_.progTokens)
  /**
   * The bound variables give no label tokens, so only the test and both programs are searched.
   */
  def labelTokens: List[PreLabelToken] = bxp.labelTokens ::: prog.labelTokens ::: prog2.toList.flatMap(_.labelTokens)
}

case class PreChoose(chooseToken: StringAndLocation, patchoosevl: PreVl, bxp: PreExpr, prog: PrePExpr, prog2: Option[PrePExpr]) extends PreAnyChoose {
  /**
   * Plain choose is built through ProgConstrs.mkchoose rather than a constructor.
   */
  def prog_constr: (List[Xov], Expr, PExpr, PExpr) => Prog = ProgConstrs.mkchoose _
  def patprog_constr: (PatVl, PatExpr, PatPExpr, PatPExpr) => PatProg = new PatChoose(_,_,_,_)
}

case class PreItlchoose(chooseToken: StringAndLocation, patchoosevl: PreVl, bxp: PreExpr, prog: PrePExpr, prog2: Option[PrePExpr]) extends PreAnyChoose {
  def prog_constr: (List[Xov], Expr, PExpr, PExpr) => Prog = Itlchoose(_,_,_,_)
  def patprog_constr: (PatVl, PatExpr, PatPExpr, PatPExpr) => PatProg = new PatItlchoose(_,_,_,_)
}
