/*
 * Represents let programs, plain and ITL, before type inference. It gathers source locations,
 * program tokens and label tokens from the keyword, the declarations and the body, in that order.
 * Each case class supplies the constructors that build its resolved Prog or PatProg.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * let patvdl in prog (plain and ITL). letToken is null for a let that was not written in the
 * source.
 */
abstract class PreAnyLet extends PreProg {
  val letToken: StringAndLocation
  val patvdl: PreVdl
  val prog: PrePExpr
  def prog_constr: (List[Vdecl], PExpr) => Prog
  def patprog_constr: (PatVdl, PatPExpr) => PatProg
  /**
   * A null letToken gives Nil, so a let built without source text adds neither a location nor a
   * keyword token.
   */
  private def tokens: List[StringAndLocation] = if (letToken == null) Nil else List(letToken)
  override def locations: List[Location] = tokens.map(_.loc) ::: patvdl.locations ::: prog.locations
  def progTokens: List[StringAndLocation] = tokens ::: patvdl.progTokens ::: prog.progTokens
  def labelTokens: List[PreLabelToken] = patvdl.labelTokens ::: prog.labelTokens
}

case class PreLet(letToken: StringAndLocation, patvdl: PreVdl, prog: PrePExpr) extends PreAnyLet {
  def prog_constr: (List[Vdecl], PExpr) => Prog = Let(_, _)
  def patprog_constr: (PatVdl, PatPExpr) => PatProg = new PatLet(_,_)
}

case class PreItllet(letToken: StringAndLocation, patvdl: PreVdl, prog: PrePExpr) extends PreAnyLet {
  def prog_constr: (List[Vdecl], PExpr) => Prog = Itllet(_, _)
  def patprog_constr: (PatVdl, PatPExpr) => PatProg = new PatItllet(_,_)
}
