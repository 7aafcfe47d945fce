package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * While loops (plain and ITL): condition bxp, body prog and the keywords while and do.
 */
abstract class PreAnyWhile extends PreProg {
  val whileToken: StringAndLocation
  val bxp: PrePExpr
  val doToken: StringAndLocation
  val prog: PrePExpr
  def prog_constr: (PExpr, PExpr) => Prog
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg
  override def locations: List[Location] = whileToken.loc :: bxp.locations ::: doToken.loc :: prog.locations
  def progTokens: List[StringAndLocation] = List(whileToken, doToken) ::: bxp.progTokens ::: prog.progTokens
  def labelTokens: List[PreLabelToken] = bxp.labelTokens ::: prog.labelTokens
}
